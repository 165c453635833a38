/*
 * Carries two optional session keys, either of which may be null, as an immutable data-class
 * value.
 */
package ai.openclaw.app.gateway

data class GatewaySessionRouting(
  val mainSessionKey: String?,
  val mainKey: String?,
)
