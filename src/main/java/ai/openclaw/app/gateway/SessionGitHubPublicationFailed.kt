/*
 * Serializable failure result for a publication request, carrying a required code, message and
 * nextAction, while publisher and effect may be absent.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When encoded polymorphically through SessionGitHubPublicationResult, this variant is tagged
 * "failed".
 */
@Serializable
@SerialName("failed")
data class SessionGitHubPublicationFailed(
  val requestId: String,
  val publisher: SessionGitHubPublicationFailedPublisher? = null,
  val effect: SessionGitHubPublicationFailedEffect? = null,
  val code: String,
  val message: String,
  val nextAction: String,
) : SessionGitHubPublicationResult
