package ai.openclaw.app

import ai.openclaw.app.chat.ChatComposerOwner
import ai.openclaw.app.gateway.GatewayEndpoint
import ai.openclaw.app.ui.GatewayConnectPlan
import ai.openclaw.app.ui.SettingsRoute
import ai.openclaw.app.ui.chat.shouldMigrateComposerDraft
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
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

  // Voice
  internal val pendingTalkSetupMessageMutable = MutableStateFlow<String?>(null)
  /** Why Talk could not start yet (as a missing microphone permission), until the next attempt. */
  val pendingTalkSetupMessage: StateFlow<String?> = pendingTalkSetupMessageMutable.asStateFlow()

  /** Turns Talk on (taking the microphone from the manual mic) or off. */
  fun setTalkModeEnabled(enabled: Boolean) {
    pendingTalkSetupMessageMutable.value = null
    if (enabled && nodeApp.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      pendingTalkSetupMessageMutable.value = ai.openclaw.app.i18n.nativeString("Microphone permission is required.")
      return
    }
    viewModelScope.launch { ensureRuntime().setVoiceCaptureMode(if (enabled) VoiceCaptureMode.TalkMode else VoiceCaptureMode.Off) }
  }

  private companion object {
    val offlineConnection = GatewayConnectionDisplay(isConnected = false, statusText = "", problem = null)
  }
}
