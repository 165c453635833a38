package ai.openclaw.app.gateway

/**
 * Visible only in this file; any token may be null, but storedScopes is never null.
 */
private data class SelectedConnectAuth(
  val authToken: String?,
  val authBootstrapToken: String?,
  val authDeviceToken: String?,
  val authPassword: String?,
  val storedToken: String?,
  val storedScopes: List<String>,
  val authSource: GatewayConnectAuthSource,
)
