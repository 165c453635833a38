/*
 * Pairs one missing scope name with the read-only list of required scopes.
 */
package ai.openclaw.app.gateway

data class GatewayMissingScopeErrorDetails(
  val missingScope: String,
  val requiredScopes: List<String>,
)
