package ai.openclaw.app.gateway

/**
 * A gateway the app can connect to. [stableId] names it across restarts (the registry, stored
 * credentials and device tokens are keyed by it); [contextPath] is "" or "/segment…" without a
 * trailing slash.
 */
data class GatewayEndpoint(
  val stableId: String,
  val name: String,
  val host: String,
  val port: Int,
  val tls: Boolean,
  val contextPath: String,
) {
  companion object {
    /** An endpoint the user typed in; the same host, port and path always give the same [stableId]. */
    fun manual(host: String, port: Int, tls: Boolean, contextPath: String): GatewayEndpoint {
      val cleanHost = host.trim()
      val path = contextPath.trim().trim('/').let { if (it.isEmpty()) "" else "/$it" }
      return GatewayEndpoint(
        stableId = "manual:${cleanHost.lowercase()}:$port$path",
        name = "$cleanHost:$port$path",
        host = cleanHost,
        port = port,
        tls = tls,
        contextPath = path,
      )
    }
  }
}
