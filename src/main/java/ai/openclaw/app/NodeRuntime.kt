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
      onDisconnected = { reason -> onSessionDisconnected("operator", reason) })
  val nodeSession =
    GatewaySession(scope, identityStore, deviceAuthStore, role = "node",
      onDisconnected = { reason -> onSessionDisconnected("node", reason) })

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

  // Onboarding: node capability approval
  internal val _nodeCapabilityApproval = MutableStateFlow(GatewayNodeCapabilityApproval(GatewayNodeCapabilityApproval.Status.Unknown))
  val nodeCapabilityApproval: StateFlow<GatewayNodeCapabilityApproval> = _nodeCapabilityApproval.asStateFlow()
  internal val _nodesDevicesRefreshing = MutableStateFlow(false)
  val nodesDevicesRefreshing: StateFlow<Boolean> = _nodesDevicesRefreshing.asStateFlow()
  internal val _nodeApprovalAction = MutableStateFlow(GatewayNodeApprovalActionState())
  val nodeApprovalAction: StateFlow<GatewayNodeApprovalActionState> = _nodeApprovalAction.asStateFlow()
  /** The device id this phone connects with, in both roles. */
  internal val nodeDeviceId: String get() = identityStore.loadOrCreate().deviceId
}
