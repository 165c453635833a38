/*
 * Serializable record of source, numeric account id and login; all three fields are required.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class SessionGitHubPublicationFailedPublisher(
  val source: String,
  val accountId: Long,
  val login: String,
)
