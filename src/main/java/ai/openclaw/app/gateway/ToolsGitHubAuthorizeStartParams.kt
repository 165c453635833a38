/*
 * Serializable parameters that pair a scope string with an agentId; both are required and
 * non-null.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class ToolsGitHubAuthorizeStartParams(
  val scope: String,
  val agentId: String,
)
