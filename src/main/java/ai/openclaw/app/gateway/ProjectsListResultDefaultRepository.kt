/*
 * Serializable default-repository record; ref and profileId fall back to null when absent.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class ProjectsListResultDefaultRepository(
  val identity: String,
  val url: String,
  val ref: String? = null,
  val profileId: String? = null,
)
