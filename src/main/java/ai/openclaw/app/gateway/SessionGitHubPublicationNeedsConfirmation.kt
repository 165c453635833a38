/*
 * Confirmation-needed variant of the publication result, with request id, message and optional
 * publisher and effect.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Identified as needs_confirmation when polymorphic; absent publisher or effect decode to null.
 */
@SerialName("needs_confirmation")
@Serializable
@JsonClassDiscriminator("status")
data class SessionGitHubPublicationNeedsConfirmation(
  val requestId: String,
  val publisher: SessionGitHubPublicationNeedsConfirmationPublisher? = null,
  val effect: SessionGitHubPublicationNeedsConfirmationEffect? = null,
  val message: String,
) : SessionGitHubPublicationResult
