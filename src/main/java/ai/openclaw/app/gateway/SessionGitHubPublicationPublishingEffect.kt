/*
 * Serializable effect of a publishing result; kind and status are required, while headCommit and
 * url decode as null when absent.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class SessionGitHubPublicationPublishingEffect(
  val kind: String,
  val status: String,
  val headCommit: String? = null,
  val url: String? = null,
)
