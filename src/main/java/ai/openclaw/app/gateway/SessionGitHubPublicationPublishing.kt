/*
 * Serializable publishing variant of SessionGitHubPublicationResult, picked during polymorphic
 * decoding by the serial name "publishing".
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * requestId and message are required, while publisher and effect decode as null when absent.
 */
@Serializable
@SerialName("publishing")
data class SessionGitHubPublicationPublishing(
  val requestId: String,
  val publisher: SessionGitHubPublicationPublishingPublisher? = null,
  val effect: SessionGitHubPublicationPublishingEffect? = null,
  val message: String,
) : SessionGitHubPublicationResult
