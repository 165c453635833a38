/*
 * Serializable observed-project record; only originUrl may be omitted, while name, checkouts and
 * lastUsedAt must be present to decode.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class ProjectsListResultObservedProjectsItem(
  val name: String,
  val originUrl: String? = null,
  val checkouts: List<ProjectsListResultObservedProjectsItemCheckoutsItem>,
  val lastUsedAt: Double,
)
