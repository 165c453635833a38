/*
 * Serializable record pairing a runnerId with a checkout path; both fields are required when
 * decoding.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class ProjectsListResultObservedProjectsItemCheckoutsItem(val runnerId: String, val path: String)
