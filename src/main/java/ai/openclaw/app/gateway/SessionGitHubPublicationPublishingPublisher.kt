/*
 * Serializable record of a publisher's source, numeric account id and login.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class SessionGitHubPublicationPublishingPublisher(
  val source: String,
  val accountId: Long,
  val login: String,
)
