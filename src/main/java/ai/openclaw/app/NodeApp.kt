package ai.openclaw.app

import ai.openclaw.app.chat.ChatDatabases
import ai.openclaw.app.i18n.nativeTextContext
import ai.openclaw.app.ui.image.SafeWebFetcher
import ai.openclaw.app.wear.ChannelClientWearRealtimeChannelTransport
import ai.openclaw.app.wear.MessageClientWearMessageSender
import ai.openclaw.app.wear.NodeClientWearPeerResolver
import ai.openclaw.app.wear.WearProxyBridge
import ai.openclaw.app.wear.WearProxyController
import ai.openclaw.app.wear.WearRealtimeChannelRegistry
import ai.openclaw.app.wear.WearableClients
import android.app.Application
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The application object: holds the app-wide state that outlives each screen. */
class NodeApp : Application() {
  val prefs: SecurePrefs by lazy { SecurePrefs(this) }

  private val _runtime = MutableStateFlow<NodeRuntime?>(null)
  /** The runtime once something needed it; it lives as long as the app. */
  val runtime: StateFlow<NodeRuntime?> = _runtime.asStateFlow()

  /** Asks for runtime permissions through the activities that register with it. */
  val permissionRequester = PermissionRequester(this)

  override fun onCreate() {
    super.onCreate()
    nativeTextContext = this
  }

  /** The one runtime of the app, created on first use. */
  @Synchronized
  fun ensureBackgroundRuntime(): NodeRuntime = _runtime.value ?: NodeRuntime(this, prefs).also { _runtime.value = it }

  // Conversation notifications
  /** Targets of tapped conversation notifications, each behind a single-use token. */
  val conversationNotificationLaunchStore = ConversationNotificationLaunchStore()

  // Chat
  /** The chat's outbox and transcript cache databases, opened on first use. */
  val chatDatabases: ChatDatabases by lazy { ChatDatabases(this) }
  /** Fetches the favicons of the links chat messages cite (public addresses only); a test hands in its own. */
  internal var sourceFaviconFetcher = SafeWebFetcher()

  // Wear
  /** The Wearable data layer's clients (Play services); a test hands in a stand-in's before the first watch message. */
  internal var wearableClients: () -> WearableClients = { WearableClients.of(this) }
  val wearProxyBridge: WearProxyBridge by lazy {
    val clients = wearableClients()
    WearProxyBridge(WearProxyController(::ensureBackgroundRuntime), MessageClientWearMessageSender(clients.messages), NodeClientWearPeerResolver(clients.nodes))
  }
  val wearRealtimeChannels: WearRealtimeChannelRegistry by lazy {
    WearRealtimeChannelRegistry(ChannelClientWearRealtimeChannelTransport(wearableClients().channels))
  }
}
