/*
 * Holds a projects-list result as a kotlinx-serializable value.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only projects is required when decoding; missing keys for the other fields become null, and
 * recents stays untyped JSON.
 */
@Serializable
data class ProjectsListResult(
  val projects: List<ProjectsListResultProjectsItem>,
  val defaultRepository: ProjectsListResultDefaultRepository? = null,
  val githubHost: String? = null,
  val recents: List<JsonElement>? = null,
  val observedProjects: List<ProjectsListResultObservedProjectsItem>? = null,
)
