package ai.openclaw.app

import ai.openclaw.app.chat.ChatComposerOwner
import ai.openclaw.app.chat.ChatSessionPatch
import ai.openclaw.app.gateway.GatewayEndpoint
import ai.openclaw.app.gateway.GatewayRegistryEntry
import ai.openclaw.app.i18n.nativeString
import ai.openclaw.app.ui.GatewayConnectPlan
import ai.openclaw.app.ui.SettingsRoute
import ai.openclaw.app.ui.chat.ChatComposerStateStore
import ai.openclaw.app.ui.chat.shouldMigrateComposerDraft
import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/** State key under which composer text drafts are stored. */
private const val CHAT_COMPOSER_DRAFTS_STATE_KEY = "chat-composer-text-drafts"

/** Maximum number of pending chat shares. */
const val MAX_PENDING_CHAT_SHARES = 16

fun claimChatDraftForOwner(
  draft: ChatDraft,
  owner: ChatComposerOwner,
  mainSessionKey: String,
): ChatDraft? {
  // A draft with no owner goes to any owner unchanged.
  val capturedOwner = draft.owner ?: return draft
  if (capturedOwner == owner) return draft
  // Another owner's draft is re-owned if migration applies; otherwise null means not claimable.
  return if (shouldMigrateComposerDraft(capturedOwner, owner, mainSessionKey)) {
    draft.copy(owner = owner)
  } else {
    null
  }
}

/**
 * Clears only the pending send whose id matches completedId; a null or other send passes through.
 */
fun clearCompletedAssistantAutoSend(
  current: PendingAssistantAutoSend?,
  completedId: String,
): PendingAssistantAutoSend? = current?.takeUnless { it.id == completedId }

/**
 * Puts a refused prompt in front of the existing composer text, unless the
 * prompt is blank or equals that text.
 */
fun retainRefusedAssistantPrompt(prompt: String, existing: String): String =
  when {
    existing.isBlank() -> prompt
    prompt.isBlank() || existing == prompt -> existing
    else -> "$prompt\n\n$existing"
  }

fun shouldStartRuntimeOnForeground(foreground: Boolean, onboardingCompleted: Boolean): Boolean =
  foreground && onboardingCompleted

/**
 * The state and actions behind the app's screens. Gateway connection work runs one operation at
 * a time; an operation that a newer one replaced does nothing.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
  val nodeApp: NodeApp = application as NodeApp
  val prefs: SecurePrefs get() = nodeApp.prefs

  /** A request to add another gateway, from the "Add Gateway" dialog. */
  data class GatewayAdditionRequest(val id: Long)

  internal val gatewayConfigOperationMutex = Mutex()

  internal val _requestedHomeDestination = MutableStateFlow(HomeDestination.Chat)
  val requestedHomeDestination: StateFlow<HomeDestination> = _requestedHomeDestination.asStateFlow()

  val requestedSettingsRouteState = MutableStateFlow<SettingsRoute?>(null)

  @OptIn(ExperimentalCoroutinesApi::class)
  val gatewayConnection: StateFlow<GatewayConnectionDisplay> =
    nodeApp.runtime
      .flatMapLatest { runtime -> flow { emitRuntimeState(runtime, NodeRuntime::connection, offlineConnection) } }
      .stateIn(viewModelScope, SharingStarted.Eagerly, offlineConnection)

  /** True once the app has its runtime. */
  val runtimeReady: StateFlow<Boolean> =
    NodePresenceFlow(nodeApp.runtime).stateIn(viewModelScope, SharingStarted.Eagerly, false)

  /** True while the connected gateway grants this app operator.admin. */
  @OptIn(ExperimentalCoroutinesApi::class)
  val isOperatorAdmin: StateFlow<Boolean> =
    OperatorAdminFlow(
      nodeApp.runtime.flatMapLatest { runtime -> flow { emitRuntimeState(runtime, NodeRuntime::grantedOperatorScopes, emptyList()) } },
    ).stateIn(viewModelScope, SharingStarted.Eagerly, false)

  suspend fun ensureRuntime(): NodeRuntime = nodeApp.ensureBackgroundRuntime()

  fun gatewayEndpointAction(endpoint: GatewayEndpoint): suspend (NodeRuntime, NodeRuntime.GatewayConnectionOperation) -> Unit =
    GatewaySwitchConnect(endpoint)

  fun saveGatewayConfigAndConnect(plan: GatewayConnectPlan, addition: GatewayAdditionRequest? = null) {
    launchGatewayConnectionOperation { runtime, operation ->
      runtime.saveGatewayConfigAndConnect(plan, this, addition, operation)
    }
  }

  /** Switches to a saved gateway from settings. */
  fun switchToGateway(stableId: String) {
    if (showGatewaySwitchBlocked()) return
    launchGatewayConnectionOperation { runtime, operation -> switchToGatewayAction(stableId, runtime, operation) }
  }

  fun switchGatewayFromSidebar(stableId: String) {
    if (showGatewaySwitchBlocked()) return
    launchGatewayConnectionOperation { runtime, operation -> switchGatewayFromSidebarAction(stableId, runtime, operation) }
  }

  fun refreshGatewayConnection() {
    launchGatewayConnectionOperation(::refreshGatewayConnectionAction)
  }

  /** The app came to the foreground: once onboarded, the runtime starts and, unless it already has one, connects to the gateway selected last. */
  fun startRuntimeOnForeground(foreground: Boolean) {
    if (!shouldStartRuntimeOnForeground(foreground, onboardingCompleted.value)) return
    viewModelScope.launch {
      val runtime = ensureRuntime()
      val stableId = prefs.selectedGatewayStableId ?: return@launch
      if (runtime.selectedEndpoint.value != null) return@launch
      runGatewayConnectionOperation(runtime.beginGatewayConnectionOperation(), { it, operation -> it.switchToGateway(stableId, operation) }, runtime)
    }
  }

  private fun launchGatewayConnectionOperation(action: suspend (NodeRuntime, NodeRuntime.GatewayConnectionOperation) -> Unit) {
    viewModelScope.launch {
      val runtime = ensureRuntime()
      runGatewayConnectionOperation(runtime.beginGatewayConnectionOperation(), action, runtime)
    }
  }

  /** Recording, dictation and Talk hold the microphone for the current gateway: no switching meanwhile. */
  private fun showGatewaySwitchBlocked(): Boolean {
    val busy = nodeApp.runtime.value?.voiceCaptureMode?.value?.let { it != VoiceCaptureMode.Off } == true
    if (busy) GatewaySwitchBlockedToast(this).show()
    return busy
  }

  // Chat
  /** The composers' drafts, attachments and sends, by owner. */
  val chatComposerState = ChatComposerStateStore()
  /** Shares from other apps waiting for their composer. */
  val chatShareQueue = ChatShareDraftQueue(MAX_PENDING_CHAT_SHARES)
  val resolveShareMimeType: (Uri) -> String? = MainViewModelMimeTypeResolver(application.contentResolver)
  internal val nextChatShareId = AtomicLong()
  internal val _chatNotice = MutableStateFlow<String?>(null)
  /** A short message about the chat for the user (a refused share or send). */
  val chatNotice: StateFlow<String?> = _chatNotice.asStateFlow()
  @Volatile internal var pendingAssistantAutoSend: PendingAssistantAutoSend? = null

  // Sessions
  suspend fun patchChatSession(patch: ChatSessionPatch) = ensureRuntime().patchChatSession(patch)

  suspend fun deleteChatSession(sessionKey: String, ownerAgentId: String?) = ensureRuntime().deleteChatSession(sessionKey, ownerAgentId)

  suspend fun deleteChatSessionGroup(category: String, gatewayStableId: String?) =
    ensureRuntime().deleteChatSessionGroup(category, gatewayStableId)

  suspend fun renameChatSessionGroup(name: String, next: String, gatewayStableId: String?) =
    ensureRuntime().renameChatSessionGroup(name, next, gatewayStableId)

  suspend fun forkChatSession(sourceKey: String, ownerAgentId: String?, parentHasActiveRun: Boolean): String? =
    ensureRuntime().forkChatSession(sourceKey, ownerAgentId, parentHasActiveRun)

  suspend fun moveChatSession(sessionKey: String, delta: Int) = ensureRuntime().moveChatSession(sessionKey, delta)

  /** Opens [sessionKey] (of [ownerAgentId], else the chat's agent) in the chat. */
  fun switchChatSession(sessionKey: String, ownerAgentId: String?) {
    val chat = nodeApp.runtime.value?.chat ?: return
    chat.selectSession(sessionKey, ownerAgentId?.takeIf { it.isNotBlank() } ?: chat.agentId.value)
  }

  // Voice
  internal val pendingTalkSetupMessageMutable = MutableStateFlow<String?>(null)
  /** Why Talk could not start yet (as a missing microphone permission), until the next attempt. */
  val pendingTalkSetupMessage: StateFlow<String?> = pendingTalkSetupMessageMutable.asStateFlow()

  /** Turns Talk on (taking the microphone from the manual mic) or off. */
  fun setTalkModeEnabled(enabled: Boolean) {
    // Each new attempt clears the last one's message first (the clearer does not suspend).
    viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) { PendingTalkSetupMessageClearer(this@MainViewModel).emit(enabled.toString()) }
    if (enabled && nodeApp.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      pendingTalkSetupMessageMutable.value = nativeString("Microphone permission is required.")
      return
    }
    viewModelScope.launch { ensureRuntime().setVoiceCaptureMode(if (enabled) VoiceCaptureMode.TalkMode else VoiceCaptureMode.Off) }
  }

  private companion object {
    val offlineConnection get() = GatewayConnectionDisplay(isConnected = false, statusText = nativeString("Gateway offline"), problem = null)
  }

  // Settings: navigation, appearance, device settings, usage, conversation notifications
  val setAppearanceThemeMode: (AppearanceThemeMode, Boolean, AppearancePreferenceScope?, Boolean) -> Unit = SetAppearanceThemeModeReference(prefs)
  val setAppearanceThemeFamily: (AppearanceThemeFamily, Boolean, AppearancePreferenceScope?, Boolean) -> Unit = SetAppearanceThemeFamilyReference(prefs)
  val setAppearanceAccentArgb: (Long?, Boolean, AppearancePreferenceScope?, Boolean) -> Unit = SetAppearanceAccentArgbReference(prefs)

  /** Shows the settings screen, at [route] or at its list of pages. */
  fun openSettings(route: SettingsRoute?) {
    requestedSettingsRouteState.value = route
    _requestedHomeDestination.value = HomeDestination.Settings
  }

  fun closeSettings() {
    _requestedHomeDestination.value = HomeDestination.Chat
  }

  fun setPreferredAudioInputDevice(deviceId: String?) = prefs.setPreferredAudioInputDeviceId(deviceId)

  /** Saved here; MainActivity keeps the screen on while it is set. */
  fun setPreventSleep(enabled: Boolean) = prefs.setPreventSleep(enabled)

  fun setLocationMode(mode: LocationMode) = prefs.setLocationMode(mode)

  fun setInstalledAppsSharingEnabled(enabled: Boolean) = prefs.setInstalledAppsSharingEnabled(enabled)

  private val _usage = MutableStateFlow<GatewayUsageState>(GatewayUsageState.Idle)
  val usage: StateFlow<GatewayUsageState> = _usage.asStateFlow()

  fun refreshUsage() {
    viewModelScope.launch { _usage.value = GatewayUsageState.Loading; _usage.value = loadGatewayUsage(nodeApp.runtime.value) }
  }

  fun openConversationNotification(target: ConversationNotificationTarget) {
    launchGatewayConnectionOperation { runtime, operation -> openConversationNotificationAction(target, runtime, operation) }
  }

  init {
    viewModelScope.launch { syncAppearancePreferences() }
  }

  // Onboarding (first-run flow, node approval, device capabilities, adding and picking gateways)
  private val _onboardingCompleted = MutableStateFlow(prefs.onboardingCompleted)
  val onboardingCompleted: StateFlow<Boolean> = _onboardingCompleted.asStateFlow()

  fun completeOnboarding() {
    prefs.onboardingCompleted = true
    _onboardingCompleted.value = true
  }

  private val _startAtGatewaySetup = MutableStateFlow(false)
  /** A one-shot request to open onboarding at its Gateway step. */
  val startAtGatewaySetup: StateFlow<Boolean> = _startAtGatewaySetup.asStateFlow()

  fun clearGatewaySetupStartRequest() {
    _startAtGatewaySetup.value = false
  }

  private val gatewayDiscovery = GatewayDiscovery(application)
  val discoveredGateways: StateFlow<List<GatewayEndpoint>> = gatewayDiscovery.endpoints

  fun startGatewayDiscovery() = gatewayDiscovery.start()

  val nodeCapabilityApproval = runtimeStateFlow(GatewayNodeCapabilityApproval()) { it.nodeCapabilityApproval }
  val nodeApprovalAction = runtimeStateFlow(GatewayNodeApprovalActionState()) { it.nodeApprovalAction }
  val nodesDevicesRefreshing = runtimeStateFlow(false) { it.nodesDevicesRefreshing }

  fun refreshNodesDevices() {
    viewModelScope.launch { ensureRuntime().refreshNodesDevices() }
  }

  fun approveNodeCapabilities() {
    viewModelScope.launch { ensureRuntime().approveNodeCapabilities() }
  }

  private val _preciseLocationEnabled = MutableStateFlow(prefs.preciseLocationEnabled)
  val preciseLocationEnabled: StateFlow<Boolean> = _preciseLocationEnabled.asStateFlow()
  private val _cameraEnabled = MutableStateFlow(prefs.cameraEnabled)
  val cameraEnabled: StateFlow<Boolean> = _cameraEnabled.asStateFlow()
  private val _voiceWakeEnabled = MutableStateFlow(prefs.voiceWakeEnabled)
  val voiceWakeEnabled: StateFlow<Boolean> = _voiceWakeEnabled.asStateFlow()

  fun setPreciseLocationEnabled(enabled: Boolean) {
    prefs.preciseLocationEnabled = enabled
    _preciseLocationEnabled.value = enabled
  }

  fun setCameraEnabled(enabled: Boolean) {
    prefs.cameraEnabled = enabled
    _cameraEnabled.value = enabled
  }

  fun setVoiceWakeEnabled(enabled: Boolean) {
    prefs.voiceWakeEnabled = enabled
    _voiceWakeEnabled.value = enabled
    nodeApp.runtime.value?.applyVoiceWakeSetting()
  }

  private val gatewayAdditionIds = AtomicLong()
  private val _gatewayAdditionRequest = MutableStateFlow<GatewayAdditionRequest?>(null)
  /** The open "Add Gateway" dialog's request, or null. */
  val gatewayAdditionRequest: StateFlow<GatewayAdditionRequest?> = _gatewayAdditionRequest.asStateFlow()

  fun requestGatewayAddition() {
    _gatewayAdditionRequest.value = GatewayAdditionRequest(gatewayAdditionIds.incrementAndGet())
  }

  /** Closes the dialog of [request]; a newer request stays open. */
  fun finishGatewayAddition(request: GatewayAdditionRequest) {
    _gatewayAdditionRequest.compareAndSet(request, null)
  }

  val gatewayEntries: StateFlow<List<GatewayRegistryEntry>> get() = prefs.gatewayRegistry.entries
  /** A TLS gateway's certificate waiting for the user's review, or null. */
  val gatewayTlsTrustPrompt: StateFlow<GatewayTlsTrustPrompt?> = runtimeStateFlow(null) { it.tlsTrustPrompt }
  val activeGatewayStableId: StateFlow<String?> = runtimeStateFlow<String?>(null) { runtime -> runtime.selectedEndpoint.map { it?.stableId } }

  @OptIn(ExperimentalCoroutinesApi::class)
  private fun <T> runtimeStateFlow(initial: T, selector: (NodeRuntime) -> Flow<T>): StateFlow<T> =
    nodeApp.runtime
      .flatMapLatest { runtime -> runtime?.let(selector) ?: flowOf(initial) }
      .stateIn(viewModelScope, SharingStarted.Eagerly, initial)
}
