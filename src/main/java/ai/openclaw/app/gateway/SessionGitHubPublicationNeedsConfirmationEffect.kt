/*
 * Serializable effect record with required kind and status; headCommit and url default to null
 * when absent.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class SessionGitHubPublicationNeedsConfirmationEffect(
  val kind: String,
  val status: String,
  val headCommit: String? = null,
  val url: String? = null,
)
