package ai.openclaw.app.ui

/**
 * toString leaves out the bootstrap token, token and password.
 */
data class GatewayConnectConfig(
    val host: String,
    val port: Int,
    val tls: Boolean,
    val bootstrapToken: String,
    val token: String,
    val password: String,
    val contextPath: String = "",
) {
  override fun toString(): String = "GatewayConnectConfig(host=$host, port=$port, tls=$tls, contextPath=$contextPath)"
}
