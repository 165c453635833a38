/*
 * Immutable value holder for a gateway error's code, retry hints, protocol bounds and scope
 * information.
 */
package ai.openclaw.app.gateway

/**
 * Only the first three fields must be supplied; the rest default to null, false or an empty list.
 */
data class GatewayErrorDetails(
  val code: String?,
  val canRetryWithDeviceToken: Boolean,
  val recommendedNextStep: String?,
  val pauseReconnect: Boolean? = null,
  val reason: String? = null,
  val requestId: String? = null,
  val retryable: Boolean = false,
  val clientMinProtocol: Int? = null,
  val clientMaxProtocol: Int? = null,
  val expectedProtocol: Int? = null,
  val minimumProbeProtocol: Int? = null,
  val clawhubWarning: String? = null,
  val missingScope: String? = null,
  val requiredScopes: List<String> = emptyList(),
)
