package ai.openclaw.app.gateway

/** Where the gateway serves links a message cites: its address, base path and public origin. */
data class GatewaySourcePreviewConfig(
  val gatewayUrl: String?,
  val basePath: String?,
  val publicOrigin: String?,
)
