/*
 * Serializable publisher record whose source, accountId and login have no defaults, so each must
 * be present when decoding.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class SessionGitHubPublicationPublishedPublisher(
  val source: String,
  val accountId: Long,
  val login: String,
)
