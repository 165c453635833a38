/*
 * Serializable effect record where kind and status are required, while headCommit and url default
 * to null when absent.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class SessionGitHubPublicationPublishedEffect(
  val kind: String,
  val status: String,
  val headCommit: String? = null,
  val url: String? = null,
)
