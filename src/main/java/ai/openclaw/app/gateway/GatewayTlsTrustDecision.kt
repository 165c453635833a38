/*
 * Possible results of deciding how to trust a gateway's TLS certificate: a pinned SHA-256
 * fingerprint, system trust, a required prompt carrying the current and previous fingerprints, or
 * failure with a probe reason.
 */
package ai.openclaw.app.gateway

sealed interface GatewayTlsTrustDecision {
  data class PinnedTrust(val fingerprintSha256: String) : GatewayTlsTrustDecision

  data object SystemTrusted : GatewayTlsTrustDecision

  data class PromptRequired(
    val fingerprintSha256: String?,
    val previousFingerprintSha256: String?,
    val probeFailure: GatewayTlsProbeFailure? = null,
    val systemTrustAvailable: Boolean = false,
  ) : GatewayTlsTrustDecision

  data class Failed(
    val reason: GatewayTlsProbeFailure,
  ) : GatewayTlsTrustDecision
}
