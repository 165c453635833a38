/*
 * Serializable publisher identity: a source string, a numeric account id and a login, all
 * required.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class SessionGitHubPublicationNeedsConfirmationPublisher(
  val source: String,
  val accountId: Long,
  val login: String,
)
