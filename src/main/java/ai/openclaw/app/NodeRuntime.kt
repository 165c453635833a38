package ai.openclaw.app

import ai.openclaw.app.gateway.DeviceIdentityStore
import ai.openclaw.app.gateway.GatewayEndpoint
import ai.openclaw.app.gateway.GatewayRegistryEntry
import ai.openclaw.app.gateway.GatewayRequestRejected
import ai.openclaw.app.gateway.GatewaySession
import ai.openclaw.app.gateway.SharedPreferencesDeviceAuthTokenStore
import ai.openclaw.app.i18n.nativeString
import android.content.Context
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import ai.openclaw.app.voice.MicCaptureManager
import ai.openclaw.app.voice.SpeechVoiceWakeRecognizer
import ai.openclaw.app.voice.TalkModeManager
import ai.openclaw.app.voice.VoiceWakeManager
import ai.openclaw.app.voice.VoiceWakeMatch
import ai.openclaw.app.voice.VoiceWakeSuppressionReason

/**
 * The app's connection to its gateways: one operator session (chat, sessions, settings) and one
 * node session (the gateway's commands on this phone), both pointed at the selected gateway.
 */
class NodeRuntime(
  val appContext: Context,
  val prefs: SecurePrefs,
  internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
  /**
   * A connection operation: true while no newer operation has started. Each user action that
   * selects or reconnects a gateway takes one, so a slower, older action cannot undo a newer one.
   */
  class GatewayConnectionOperation internal constructor(
    private val generation: Long,
    private val latest: AtomicLong,
  ) : () -> Boolean {
    override fun invoke(): Boolean = latest.get() == generation
  }

  data class GatewayConnectAuth(val token: String?, val bootstrapToken: String?, val password: String?)

  private val identityStore = DeviceIdentityStore(prefs.prefs)
  private val deviceAuthStore = SharedPreferencesDeviceAuthTokenStore(prefs.prefs)
  private val connectionGeneration = AtomicLong()

  val operatorSession =
    GatewaySession(scope, identityStore, deviceAuthStore, role = "operator", scopes = listOf("operator.admin"),
      onDisconnected = { reason -> onSessionDisconnected("operator", reason) },
      onEvent = { event, payload -> operatorEventListeners.forEach { it(event, payload) } })
  val nodeSession =
    GatewaySession(scope, identityStore, deviceAuthStore, role = "node",
      onDisconnected = { reason -> onSessionDisconnected("node", reason) },
      invokeHandler = { request -> handleVoiceInvoke(request) })

  private val _selectedEndpoint = MutableStateFlow<GatewayEndpoint?>(null)
  /** The gateway the app is pointed at, connected or not. */
  val selectedEndpoint: StateFlow<GatewayEndpoint?> = _selectedEndpoint.asStateFlow()

  /** The gateway both sessions are connected to, or null. */
  @Volatile
  var connectedEndpoint: GatewayEndpoint? = null
    private set

  private val _connection = MutableStateFlow(offlineDisplay())
  val connection: StateFlow<GatewayConnectionDisplay> = _connection.asStateFlow()

  private val _pairingPending = MutableStateFlow(false)
  /** True while a gateway given new credentials has not yet accepted this device. */
  val pairingPending: StateFlow<Boolean> = _pairingPending.asStateFlow()

  internal val _voiceCaptureMode = MutableStateFlow(VoiceCaptureMode.Off)
  val voiceCaptureMode: StateFlow<VoiceCaptureMode> = _voiceCaptureMode.asStateFlow()

  fun beginGatewayConnectionOperation(): GatewayConnectionOperation =
    GatewayConnectionOperation(connectionGeneration.incrementAndGet(), connectionGeneration)

  suspend fun switchToGateway(stableId: String, isCurrent: GatewayConnectionOperation): GatewayTargetSelection {
    val entry = prefs.gatewayRegistry.entries.value.firstOrNull { it.stableId == stableId }
      ?: return GatewayTargetSelection.Unavailable
    if (!isCurrent()) return GatewayTargetSelection.Retired
    val endpoint = entry.toEndpoint()
    connectSwitchingGateway(endpoint, isCurrent = isCurrent)
    return GatewayTargetSelection.Selected { isCurrent() && _selectedEndpoint.value?.stableId == endpoint.stableId }
  }

  /** Points both sessions at [endpoint], with [auth] or else the credentials saved for it. */
  suspend fun connectSwitchingGateway(
    endpoint: GatewayEndpoint,
    auth: GatewayConnectAuth? = null,
    isCurrent: GatewayConnectionOperation,
  ) {
    if (!isCurrent()) return
    val credentials = auth ?: prefs.loadGatewayCredentials(endpoint.stableId)
    _selectedEndpoint.value = endpoint
    connectedEndpoint = null
    _connection.value = GatewayConnectionDisplay(false, nativeString("Connecting…"), null)
    try {
      operatorSession.connect(endpoint, credentials.token, credentials.bootstrapToken, credentials.password)
      nodeSession.connect(endpoint, credentials.token, credentials.bootstrapToken, credentials.password)
      if (!isCurrent()) return
      connectedEndpoint = endpoint
      _pairingPending.value = false
      _connection.value = GatewayConnectionDisplay(true, nativeString("Connected"), null)
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      if (!isCurrent()) return
      val problem =
        if (error is GatewayRequestRejected) {
          GatewayConnectionProblem(error.gatewayError.code, error.gatewayError.message)
        } else {
          GatewayConnectionProblem("UNAVAILABLE", error.message ?: error.javaClass.simpleName)
        }
      operatorSession.disconnect()
      nodeSession.disconnect()
      _connection.value = GatewayConnectionDisplay(false, problem.message, problem)
    }
  }

  /**
   * Saves a gateway's settings through [persist], then connects to it: with [auth] when new
   * credentials were given, else through [endpointAction] on the saved ones.
   */
  suspend fun configureGatewayAndConnect(
    endpoint: GatewayEndpoint,
    auth: GatewayConnectAuth?,
    operation: GatewayConnectionOperation,
    keepPairingPending: Boolean,
    endpointAction: suspend (NodeRuntime, GatewayConnectionOperation) -> Unit,
    persist: () -> Unit,
  ) {
    if (!operation()) return
    persist()
    _pairingPending.value = keepPairingPending
    val action = auth?.let { GatewaySwitchConnectWithAuth(endpoint, it.token, it.bootstrapToken, it.password) } ?: endpointAction
    action(this, operation)
  }

  /** Connects again to the selected gateway. */
  suspend fun refreshGatewayConnection(isCurrent: GatewayConnectionOperation) {
    val endpoint = _selectedEndpoint.value ?: return
    connectSwitchingGateway(endpoint, isCurrent = isCurrent)
  }

  fun refreshGatewayConnection() {
    val operation = beginGatewayConnectionOperation()
    scope.launch { refreshGatewayConnection(operation) }
  }

  fun disconnect() {
    beginGatewayConnectionOperation()
    connectedEndpoint = null
    operatorSession.disconnect()
    nodeSession.disconnect()
    _connection.value = offlineDisplay()
  }

  private fun onSessionDisconnected(role: String, reason: String) {
    if (connectedEndpoint == null) return
    connectedEndpoint = null
    (if (role == "operator") nodeSession else operatorSession).disconnect()
    _connection.value = GatewayConnectionDisplay(false, nativeString("Gateway disconnected."), GatewayConnectionProblem("DISCONNECTED", reason))
  }

  private fun offlineDisplay() = GatewayConnectionDisplay(false, nativeString("Gateway offline"), null)

  private fun GatewayRegistryEntry.toEndpoint(): GatewayEndpoint =
    GatewayEndpoint.manual(host, port, tls, path).copy(stableId = stableId, name = name)

  // Voice (talk mode, push-to-talk, mic, wake word)
  /** Listeners of the operator session's events (name, payload JSON). */
  internal val operatorEventListeners = java.util.concurrent.CopyOnWriteArrayList<(String, String?) -> Unit>()
  val micCapture: MicCaptureManager = MicCaptureManager(appContext, scope) { text -> talkMode.finalizeTranscript(text) }
  val talkMode: TalkModeManager =
    TalkModeManager(
      appContext, operatorSession, scope,
      TalkModeManager.Hooks(
        sessionKey = ::voiceSessionKey,
        sendChat = ::sendVoiceChat,
        pauseForReply = { pauseVoiceReplySpeaker() },
        resumeAfterReply = { resumeVoiceReplySpeaker() },
        conversation = micCapture.conversationMutable,
      ),
    )
  /** The read-aloud of chat messages; wake listening holds off while a message is read. */
  val messageSpeech = ai.openclaw.app.chat.MessageSpeechController()
  val voiceWakeManager = VoiceWakeManager(SpeechVoiceWakeRecognizer(appContext) { voiceWakeWords }, scope, VoiceWakeCommandSender(this))
  @Volatile var voiceWakeWords: List<String> = listOf("openclaw")
  internal val voiceCaptureOwnershipLock = Any()
  internal val voiceCaptureOwnershipEpoch = AtomicLong()
  internal val voiceCapturePreparationMutex = Mutex()
  internal val talkPttLifecycleEpoch = AtomicLong()
  internal val talkPttCommandEpoch = AtomicLong()
  private var talkPttCapture: Pair<String, Long>? = null
  private var voiceReplySuppressions = 0
  private var externalAudioCaptureActive = false

  init {
    operatorEventListeners += { event, payload -> onVoiceEvent(event, payload) }
    scope.launch { connection.collect { talkPttLifecycleEpoch.incrementAndGet() } }
    scope.launch { collectMessageSpeechState(messageSpeech) }
  }

  /** Hands the microphone to [mode] (the manual mic, Talk, or nobody). */
  fun setVoiceCaptureMode(mode: VoiceCaptureMode) {
    val (epoch, update) =
      synchronized(voiceCaptureOwnershipLock) {
        val epoch = voiceCaptureOwnershipEpoch.incrementAndGet()
        val previous = _voiceCaptureMode.value
        _voiceCaptureMode.value = mode
        if (previous == VoiceCaptureMode.TalkMode && mode != VoiceCaptureMode.TalkMode) talkMode.setEnabled(false)
        if (previous == VoiceCaptureMode.ManualMic && mode != VoiceCaptureMode.ManualMic) micCapture.setMicEnabled(false)
        prefs.setVoiceMicEnabled(mode != VoiceCaptureMode.Off)
        NodeForegroundService.setVoiceCaptureMode(appContext, mode)
        epoch to setExternalAudioCaptureActiveLocked(mode != VoiceCaptureMode.Off || talkPttCapture != null)
      }
    applyVoiceWakeSuppression(update)
    if (mode != VoiceCaptureMode.Off) scope.launch { applyVoiceCaptureMode(mode, epoch) }
  }

  internal fun isTalkPttCommandCurrent(lifecycleEpoch: Long, commandEpoch: Long, ownershipEpoch: Long): Boolean =
    talkPttLifecycleEpoch.get() == lifecycleEpoch && talkPttCommandEpoch.get() == commandEpoch &&
      voiceCaptureOwnershipEpoch.get() == ownershipEpoch

  internal fun recordTalkPttOwnership(captureId: String, ownershipEpoch: Long) {
    val update = synchronized(voiceCaptureOwnershipLock) {
      talkPttCapture = captureId to ownershipEpoch
      setExternalAudioCaptureActiveLocked(true)
    }
    applyVoiceWakeSuppression(update)
  }

  internal fun cleanupFailedTalkCapture(ownershipEpoch: Long) {
    val update = synchronized(voiceCaptureOwnershipLock) {
      if (talkPttCapture?.second == ownershipEpoch) talkPttCapture = null
      setExternalAudioCaptureActiveLocked(_voiceCaptureMode.value != VoiceCaptureMode.Off || talkPttCapture != null)
    }
    applyVoiceWakeSuppression(update)
  }

  internal fun finishTalkCaptureIfIdleLocked(captureId: String) {
    val update = synchronized(voiceCaptureOwnershipLock) {
      if (talkPttCapture?.first == captureId) talkPttCapture = null
      setExternalAudioCaptureActiveLocked(_voiceCaptureMode.value != VoiceCaptureMode.Off || talkPttCapture != null)
    }
    applyVoiceWakeSuppression(update)
  }

  /** Records whether another capture holds the microphone; returns whether wake must be held off. */
  internal fun setExternalAudioCaptureActiveLocked(active: Boolean): Boolean {
    externalAudioCaptureActive = active
    return active
  }

  internal fun applyVoiceWakeSuppression(suppressed: Boolean) =
    voiceWakeManager.setSuppressed(VoiceWakeSuppressionReason.ExternalAudioCapture, suppressed)

  @Synchronized
  internal fun acquireVoiceReplySpeechSuppression() {
    if (voiceReplySuppressions++ == 0) voiceWakeManager.setSuppressed(VoiceWakeSuppressionReason.VoiceReply, true)
  }

  @Synchronized
  internal fun releaseVoiceReplySpeechSuppression() {
    if (voiceReplySuppressions == 0) return
    if (--voiceReplySuppressions == 0) voiceWakeManager.setSuppressed(VoiceWakeSuppressionReason.VoiceReply, false)
  }

  fun isVoiceWakeCapabilityEnabled(): Boolean = voiceWakeManager.enabled.value

  /** Sends the command heard after a wake word to the chat; true once the gateway took it. */
  suspend fun sendVoiceWakeCommand(match: VoiceWakeMatch): Boolean =
    runCatching { sendVoiceChat(match.command) != null }.getOrElse { if (it is CancellationException) throw it else false }
}
