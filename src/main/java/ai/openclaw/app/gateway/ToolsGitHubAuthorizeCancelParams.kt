/*
 * Serializable request that carries only a required requestId string, which has no default.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class ToolsGitHubAuthorizeCancelParams(
  val requestId: String,
)
