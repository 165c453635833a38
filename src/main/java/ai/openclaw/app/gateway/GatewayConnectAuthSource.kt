package ai.openclaw.app.gateway

/** Which credential a connect request leads with. */
enum class GatewayConnectAuthSource {
  TOKEN,
  BOOTSTRAP_TOKEN,
  PASSWORD,
  DEVICE_TOKEN,
  NONE,
}
