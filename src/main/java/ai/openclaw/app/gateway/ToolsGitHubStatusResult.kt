/*
 * Serializable result pairing the agent id and scope with selected and effective identity data.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class ToolsGitHubStatusResult(
  val agentId: String,
  val selectedScope: String,
  val selected: GitHubSelectedIdentity,
  val effective: GitHubIdentityFacts,
)
