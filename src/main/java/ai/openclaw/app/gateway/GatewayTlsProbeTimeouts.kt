/*
 * Groups the connect and handshake time limits for a TLS probe.
 */
package ai.openclaw.app.gateway

internal data class GatewayTlsProbeTimeouts(
  val connectTimeoutMs: Int,
  val handshakeTimeoutMs: Int,
)
