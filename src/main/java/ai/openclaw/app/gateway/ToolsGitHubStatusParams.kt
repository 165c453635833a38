/*
 * Serializable parameters carrying an agent id and its selected scope.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class ToolsGitHubStatusParams(
  val agentId: String,
  val selectedScope: String,
)
