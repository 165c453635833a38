package ai.openclaw.app.gateway

/**
 * Any token may be null, but storedScopes is never null.
 */
internal data class SelectedConnectAuth(
  val authToken: String?,
  val authBootstrapToken: String?,
  val authDeviceToken: String?,
  val authPassword: String?,
  val storedToken: String?,
  val storedScopes: List<String>,
  val authSource: GatewayConnectAuthSource,
)
