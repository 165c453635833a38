/*
 * Serializable project entry: id, displayName and source are required, while the other fields
 * default to null when absent.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class ProjectsListResultProjectsItem(
  val id: String,
  val displayName: String,
  val repoRoot: String? = null,
  val originUrl: String? = null,
  val source: String,
  val agentId: String? = null,
)
