package ai.openclaw.app.ui

/**
 * The generated toString includes the token and password.
 */
data class GatewayConnectConfig(
    val host: String,
    val port: Int,
    val tls: Boolean,
    val bootstrapToken: String,
    val token: String,
    val password: String,
    val contextPath: String = "",
)
