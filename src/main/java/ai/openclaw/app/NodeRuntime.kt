package ai.openclaw.app

import ai.openclaw.app.chat.ChatController
import ai.openclaw.app.chat.ChatDatabases
import ai.openclaw.app.chat.MessageSpeechController
import ai.openclaw.app.chat.RoomChatCommandOutbox
import ai.openclaw.app.chat.RoomChatTranscriptCache
import ai.openclaw.app.gateway.DeviceIdentityStore
import ai.openclaw.app.gateway.GatewayEndpoint
import ai.openclaw.app.gateway.GatewayRegistryEntry
import ai.openclaw.app.gateway.GatewayRequestRejected
import ai.openclaw.app.gateway.GatewaySession
import ai.openclaw.app.gateway.GatewayTlsProbeRunner
import ai.openclaw.app.gateway.probeGatewayTls
import ai.openclaw.app.gateway.SharedPreferencesDeviceAuthTokenStore
import ai.openclaw.app.i18n.NativeText
import ai.openclaw.app.i18n.nativeString
import ai.openclaw.app.i18n.nativeText
import ai.openclaw.app.node.AndroidCalendarDataSource
import ai.openclaw.app.node.AndroidDeviceAppSource
import ai.openclaw.app.node.AndroidPhotoSource
import ai.openclaw.app.node.CalendarDataSource
import ai.openclaw.app.node.DeviceAppSource
import ai.openclaw.app.wear.WearRealtimeAttemptOwner
import ai.openclaw.app.wear.WearRealtimeTalkController
import ai.openclaw.wear.shared.WearRealtimeTalkSnapshot
import android.Manifest
import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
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
      onEvent = { event, payload ->
        onNodeApprovalEvent(event, payload)
        chat.handleGatewayEvent(event, payload)
        onWearEvent(event, payload)
        operatorEventListeners.forEach { it(event, payload) }
      })
  val nodeSession =
    GatewaySession(scope, identityStore, deviceAuthStore, role = "node",
      onDisconnected = { reason -> onSessionDisconnected("node", reason) },
      invokeHandler = { request -> dispatchNodeInvoke(request) },
      connectParams = { nodeConnectParams() })

  private val _selectedEndpoint = MutableStateFlow<GatewayEndpoint?>(null)
  /** The gateway the app is pointed at, connected or not. */
  val selectedEndpoint: StateFlow<GatewayEndpoint?> = _selectedEndpoint.asStateFlow()

  /** The gateway both sessions are connected to, or null. */
  @Volatile
  var connectedEndpoint: GatewayEndpoint? = null
    private set

  internal val _connection = MutableStateFlow(offlineDisplay())
  val connection: StateFlow<GatewayConnectionDisplay> = _connection.asStateFlow()

  private val _connectionHandoff = MutableStateFlow(GatewayConnectionHandoff())
  /** Which gateway the connection work is focused on, and whether it is still connecting. */
  val connectionHandoff: StateFlow<GatewayConnectionHandoff> = _connectionHandoff.asStateFlow()

  private val _grantedOperatorScopes = MutableStateFlow<List<String>>(emptyList())
  /** The scopes the connected gateway granted the operator session. */
  val grantedOperatorScopes: StateFlow<List<String>> = _grantedOperatorScopes.asStateFlow()

  private val _pairingPending = MutableStateFlow(false)
  /** True while a gateway given new credentials has not yet accepted this device. */
  val pairingPending: StateFlow<Boolean> = _pairingPending.asStateFlow()

  internal val tlsProbeRunner = GatewayTlsProbeRunner(scope, { host, port -> probeGatewayTls(host, port) })
  internal val _tlsTrustPrompt = MutableStateFlow<GatewayTlsTrustPrompt?>(null)
  /** A TLS gateway's certificate waiting for the user to trust or refuse it (see NodeRuntimeTlsTrust.kt). */
  val tlsTrustPrompt: StateFlow<GatewayTlsTrustPrompt?> = _tlsTrustPrompt.asStateFlow()

  /** A gateway given settings that it has not yet accepted: its credentials, and how to save it once it does. */
  private class UnsavedGateway(val stableId: String, val auth: GatewayConnectAuth?, val persist: () -> Unit)
  @Volatile private var unsavedGateway: UnsavedGateway? = null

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
    val unsaved = unsavedGateway?.takeIf { it.stableId == endpoint.stableId }
    val credentials = auth ?: unsaved?.auth ?: prefs.loadGatewayCredentials(endpoint.stableId)
    _selectedEndpoint.value = endpoint
    connectedEndpoint = null
    _grantedOperatorScopes.value = emptyList()
    _connectionHandoff.value = GatewayConnectionHandoff(endpoint.stableId, pending = true)
    _connection.value = GatewayConnectionDisplay(false, nativeString("Connecting…"), null)
    try {
      val pin = if (endpoint.tls) gatewayTlsParams(endpoint, isCurrent).pinnedFingerprintSha256 else null
      val operator = operatorSession.connect(endpoint, credentials.token, credentials.bootstrapToken, credentials.password, pin)
      nodeSession.connect(endpoint, credentials.token, credentials.bootstrapToken, credentials.password, pin)
      if (!isCurrent()) return
      // The gateway accepted them: it counts as paired now.
      if (unsaved != null && unsavedGateway === unsaved) {
        unsavedGateway = null
        unsaved.persist()
        prefs.selectedGatewayStableId = endpoint.stableId
      }
      connectedEndpoint = endpoint
      _grantedOperatorScopes.value = operator.scopes
      _connectionHandoff.value = GatewayConnectionHandoff(endpoint.stableId)
      _pairingPending.value = false
      reconnectAttempts.set(0)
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
      _connectionHandoff.value = GatewayConnectionHandoff(endpoint.stableId)
      // A transport failure shows as the table's text; its own text stays in the problem.
      val status = if (error is GatewayRequestRejected || error is GatewayTlsNotTrusted) problem.message else nativeString("Cannot reach gateway")
      _connection.value = GatewayConnectionDisplay(false, status, problem)
      // A refused certificate waits for the user, as a refusal that says to pause does.
      if (error !is GatewayTlsNotTrusted && (error as? GatewayRequestRejected)?.gatewayError?.details?.pauseReconnect != true) scheduleReconnect(endpoint, isCurrent)
    }
  }

  /**
   * Connects to a gateway: with [auth] when new credentials were given, else through [endpointAction]
   * on the saved ones; its settings are saved through [persist] once the gateway accepts them.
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
    unsavedGateway = UnsavedGateway(endpoint.stableId, auth, persist)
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
    _grantedOperatorScopes.value = emptyList()
    _connectionHandoff.value = GatewayConnectionHandoff()
    operatorSession.disconnect()
    nodeSession.disconnect()
    _connection.value = offlineDisplay()
  }

  // A session calls this under its own lock, so the other session is closed from the scope: two
  // sessions dropped at once would otherwise each wait for the other's lock.
  private fun onSessionDisconnected(role: String, reason: String) {
    val endpoint = connectedEndpoint ?: return
    connectedEndpoint = null
    _grantedOperatorScopes.value = emptyList()
    val operation = beginGatewayConnectionOperation()
    scope.launch {
      if (!operation()) return@launch
      (if (role == "operator") nodeSession else operatorSession).disconnect()
      _connection.value = GatewayConnectionDisplay(false, nativeString("Gateway disconnected."), GatewayConnectionProblem("DISCONNECTED", reason))
      scheduleReconnect(endpoint, operation)
    }
  }

  private val reconnectAttempts = AtomicInteger()

  /** Connects to [endpoint] again after a pause that doubles with each failed attempt (1 s up to 32 s), while [isCurrent] holds. */
  private fun scheduleReconnect(endpoint: GatewayEndpoint, isCurrent: GatewayConnectionOperation) {
    val delayMs = 1_000L shl minOf(reconnectAttempts.getAndIncrement(), 5)
    scope.launch {
      delay(delayMs)
      if (isCurrent()) connectSwitchingGateway(endpoint, isCurrent = isCurrent)
    }
  }

  private fun offlineDisplay() = GatewayConnectionDisplay(false, nativeString("Gateway offline"), null)

  private fun GatewayRegistryEntry.toEndpoint(): GatewayEndpoint =
    GatewayEndpoint.manual(host, port, tls, path).copy(stableId = stableId, name = name)

  // Node commands and approvals
  internal val screenshotRequester: suspend (String, String, Long) -> String = ScreenshotRequester(appContext)
  internal val deviceAppSource: DeviceAppSource = AndroidDeviceAppSource(appContext)
  internal val calendarDataSource: CalendarDataSource = AndroidCalendarDataSource(appContext)
  internal val photoSource = AndroidPhotoSource(appContext)

  private val _cameraAudioCaptureActive = MutableStateFlow(false)
  /** True while a camera clip records the microphone. */
  val cameraAudioCaptureActive: StateFlow<Boolean> = _cameraAudioCaptureActive.asStateFlow()

  /** Marks the camera's audio capture; refuses (false) to start it while voice capture holds the microphone. */
  fun setCameraAudioCaptureActive(active: Boolean): Boolean {
    if (active && _voiceCaptureMode.value != VoiceCaptureMode.Off) return false
    _cameraAudioCaptureActive.value = active
    return true
  }

  internal val _nodeCapabilityApproval = MutableStateFlow(GatewayNodeCapabilityApproval())
  val nodeCapabilityApproval: StateFlow<GatewayNodeCapabilityApproval> = _nodeCapabilityApproval.asStateFlow()
  internal val _nodesDevicesSummary = MutableStateFlow(GatewayNodesDevicesSummary())
  val nodesDevicesSummary: StateFlow<GatewayNodesDevicesSummary> = _nodesDevicesSummary.asStateFlow()
  internal val _nodesDevicesRefreshing = MutableStateFlow(false)
  val nodesDevicesRefreshing: StateFlow<Boolean> = _nodesDevicesRefreshing.asStateFlow()
  internal val nodesDevicesRefreshMutex = Mutex()
  internal val _nodeApprovalAction = MutableStateFlow(GatewayNodeApprovalActionState())
  val nodeApprovalAction: StateFlow<GatewayNodeApprovalActionState> = _nodeApprovalAction.asStateFlow()
  internal val _execApprovals = MutableStateFlow<List<GatewayExecApprovalSummary>>(emptyList())
  /** Exec approvals waiting on the gateway, oldest first; each leaves once it expires. */
  val execApprovals: StateFlow<List<GatewayExecApprovalSummary>> = _execApprovals.asStateFlow()
  internal val execApprovalLock = Any()
  internal var execApprovalPruneJob: Job? = null

  /** This phone's device id, which is also its node id on the gateway. */
  internal fun nodeDeviceId(): String = identityStore.loadOrCreate().deviceId

  // Cron, gateway profile, conversation notifications and session view visibility
  internal val gatewayDataScopeLock = Any()
  /** Counts the gateways selected; data read under an older generation is dropped. Guarded by gatewayDataScopeLock. */
  internal var gatewayDataGeneration = 0L
  /** Held by one cron action at a time, from its start until runCronAction releases it. */
  internal val cronActionMutex = Mutex()
  internal val _cronActionState = MutableStateFlow<GatewayCronActionState>(GatewayCronActionState.Idle)
  val cronActionState: StateFlow<GatewayCronActionState> = _cronActionState.asStateFlow()
  internal val _cronJobs = MutableStateFlow<List<GatewayCronJob>>(emptyList())
  val cronJobs: StateFlow<List<GatewayCronJob>> = _cronJobs.asStateFlow()
  internal val _cronJobsError = MutableStateFlow<NativeText?>(null)
  val cronJobsError: StateFlow<NativeText?> = _cronJobsError.asStateFlow()
  internal val _selectedCronJobId = MutableStateFlow<String?>(null)
  val selectedCronJobId: StateFlow<String?> = _selectedCronJobId.asStateFlow()
  internal val _cronRunHistory = MutableStateFlow<GatewayCronRunHistoryState>(GatewayCronRunHistoryState.Idle)
  val cronRunHistory: StateFlow<GatewayCronRunHistoryState> = _cronRunHistory.asStateFlow()

  /** Saves one appearance preference in the user's gateway profile. */
  suspend fun setProfileAppearancePreference(key: String, value: String) {
    operatorSession.request("users.prefs.set", buildJsonObject { put("key", key); put("value", value) }.toString())
  }

  private val _requestedChatSession = MutableStateFlow<ConversationNotificationTarget?>(null)
  /** The conversation a notification opened, until the chat has opened it. */
  val requestedChatSession: StateFlow<ConversationNotificationTarget?> = _requestedChatSession.asStateFlow()
  private var pendingConversationTarget: Pair<GatewayConnectionOperation, ConversationNotificationTarget>? = null

  /** Points the app at the target's gateway (connecting to it unless it is already connected) and stages its conversation. */
  suspend fun openConversationNotificationTarget(
    target: ConversationNotificationTarget,
    isCurrent: GatewayConnectionOperation,
  ): GatewayTargetSelection {
    val entry = prefs.gatewayRegistry.entries.value.firstOrNull { it.stableId == target.gatewayStableId }
      ?: return GatewayTargetSelection.Unavailable
    if (!isCurrent()) return GatewayTargetSelection.Retired
    if (connectedEndpoint?.stableId != entry.stableId) connectSwitchingGateway(entry.toEndpoint(), isCurrent = isCurrent)
    if (!isCurrent()) return GatewayTargetSelection.Retired
    synchronized(gatewayDataScopeLock) { pendingConversationTarget = isCurrent to target }
    return GatewayTargetSelection.Selected { isCurrent() && _selectedEndpoint.value?.stableId == entry.stableId }
  }

  /** Ends [operation]: its staged conversation becomes the requested one when [opened] and it is still current. */
  fun finishGatewayConnectionOperation(operation: GatewayConnectionOperation, opened: Boolean) {
    val staged = synchronized(gatewayDataScopeLock) {
      pendingConversationTarget?.takeIf { it.first === operation }?.also { pendingConversationTarget = null }
    } ?: return
    if (opened && operation()) _requestedChatSession.value = staged.second
  }

  @Volatile private var sessionViewVisible = false
  private val sessionObserverVisibility = SessionObserverVisibility({ sessionViewVisible }, operatorSession::captureRequestLease)

  /** Tells the gateway whether this client's session view is on screen. */
  fun setSessionViewVisible(visible: Boolean) {
    sessionViewVisible = visible
    scope.launch { syncSessionViewVisibility() }
  }

  private suspend fun syncSessionViewVisibility() {
    try {
      sessionObserverVisibility.sync()
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      // Not sent: the next change or connection sends it again.
    }
  }

  init {
    scope.launch { selectedEndpoint.collect { resetGatewayData() } }
    scope.launch { connection.collect { if (it.isConnected) syncSessionViewVisibility() } }
  }

  // Chat
  private val chatDatabases = (appContext.applicationContext as? NodeApp)?.chatDatabases ?: ChatDatabases(appContext)

  /** The chat of the selected gateway, over the operator session. */
  val chat: ChatController =
    ChatController(
      scope,
      operatorSession,
      RoomChatCommandOutbox { chatDatabases.clientState() },
      RoomChatTranscriptCache { chatDatabases.gatewayCache() },
      selectedGatewayId = { _selectedEndpoint.value?.stableId },
      reactionViewerId = { identityStore.loadOrCreate().deviceId },
    )

  init {
    scope.launch { connection.collect { chat.onConnectionChanged(if (it.isConnected) connectedEndpoint?.stableId else null) } }
    scope.launch {
      requestedChatSession.collect { target ->
        target ?: return@collect
        chat.selectSession(target.sessionKey, target.agentId ?: chat.agentId.value)
        _requestedChatSession.compareAndSet(target, null)
      }
    }
    // The selected gateway, once saved, is the one the next start connects to; until it is connected, its chat shows as cached.
    scope.launch {
      selectedEndpoint.collect { endpoint ->
        endpoint ?: return@collect
        if (prefs.gatewayRegistry.entries.value.any { it.stableId == endpoint.stableId }) prefs.selectedGatewayStableId = endpoint.stableId
        chat.loadCachedChat(endpoint.stableId)
      }
    }
  }

  // Sessions
  internal val _sessionCatalogs = MutableStateFlow<List<SessionCatalog>>(emptyList())
  /** The gateway's session catalogs, as last loaded (see NodeRuntimeSessions.kt). */
  val sessionCatalogs: StateFlow<List<SessionCatalog>> = _sessionCatalogs.asStateFlow()

  // Wear
  private val _gatewayAgents = MutableStateFlow<List<GatewayAgent>>(emptyList())
  /** The connected gateway's agents, loaded on each connect. */
  val gatewayAgents: StateFlow<List<GatewayAgent>> = _gatewayAgents.asStateFlow()
  private val _selectedChatAgentId = MutableStateFlow<String?>(null)
  val selectedChatAgentId: StateFlow<String?> = _selectedChatAgentId.asStateFlow()
  /** The paired watch's realtime Talk, on the operator session's relay; output goes to its channel. */
  val wearRealtimeTalk by lazy {
    val channels = (appContext as NodeApp).wearRealtimeChannels
    WearRealtimeTalkController(operatorSession, scope, channels.wearRealtimeCurrentCheck(), channels::sendWatchFrame)
  }
  val wearRealtimeTalkSnapshot: StateFlow<WearRealtimeTalkSnapshot?> get() = wearRealtimeTalk.snapshot

  init {
    scope.launch {
      connection.collect { display ->
        _gatewayAgents.value =
          try {
            if (display.isConnected) operatorSession.loadGatewayAgents() else emptyList()
          } catch (error: CancellationException) {
            throw error
          } catch (error: Exception) {
            emptyList()
          }
      }
    }
  }

  /** Switches the chat to [agentId]'s main session and lists that agent's sessions. */
  fun selectChatAgent(agentId: String) {
    _selectedChatAgentId.value = agentId
    chat.selectSession(chat.mainSessionKey, agentId)
    scope.launch { chat.pollHealthIfNeeded(refreshSessions = true) }
  }

  suspend fun requestWearGateway(method: String, params: JsonObject): JsonElement? = operatorSession.requestWearGateway(method, params)

  suspend fun startWearRealtimeTalk(nodeId: String, sessionKey: String, attemptId: String, language: String, attemptScopedAudio: Boolean): Boolean =
    wearRealtimeTalk.start(nodeId, sessionKey, attemptId, language, attemptScopedAudio)

  suspend fun appendWearRealtimeAudio(owner: WearRealtimeAttemptOwner, payload: ByteArray) = wearRealtimeTalk.appendAudio(owner, payload)

  suspend fun stopWearRealtimeTalk(owner: WearRealtimeAttemptOwner) = wearRealtimeTalk.stop(owner)

  private fun onWearEvent(event: String, payloadJson: String?) {
    if (event == "talk.event") wearRealtimeTalk.onTalkEvent(payloadJson)
  }

  // Voice (talk mode, push-to-talk, mic, wake word)
  /** Listeners of the operator session's events (name, payload JSON). */
  internal val operatorEventListeners = CopyOnWriteArrayList<(String, String?) -> Unit>()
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
  val messageSpeech =
    MessageSpeechController(scope, appContext.cacheDir, MessageSpeechRequest(operatorSession)::invoke) { message ->
      chat.updateLocalizedErrorText(nativeText("Speak failed: \$message", message))
    }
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
    applyVoiceWakeSetting()
  }

  /** Wake listening follows the saved Voice wake switch while the microphone may be used. */
  fun applyVoiceWakeSetting() =
    voiceWakeManager.setEnabled(prefs.voiceWakeEnabled && hasPermission(appContext, Manifest.permission.RECORD_AUDIO))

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

  // Chat timeline (the agent's questions)
  init {
    operatorEventListeners += { event, payload -> chat.handleQuestionEvent(event, payload) }
    operatorEventListeners += { event, payload -> notifyBackgroundReply(event, payload) }
  }
}
