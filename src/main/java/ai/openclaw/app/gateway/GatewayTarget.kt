package ai.openclaw.app.gateway

/**
 * What one connection attempt aims at: the endpoint and, for TLS endpoints, how the server's
 * certificate is trusted (null for plain ws).
 */
internal class GatewayTarget(
  val endpoint: GatewayEndpoint,
  val tls: GatewayTlsParams?,
)

/** TLS trust for a connection: the system's trust store, or only the certificate with this SHA-256 fingerprint. */
data class GatewayTlsParams(
  val pinnedFingerprintSha256: String? = null,
)
