/*
 * One SessionGitHubPublicationResult case, named "requested" when serialized, carrying a request
 * id, a message, and an optional publisher and effect.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@SerialName("requested")
@Serializable
@JsonClassDiscriminator("status")
internal data class SessionGitHubPublicationRequested(
  val requestId: String,
  val publisher: SessionGitHubPublicationRequestedPublisher? = null,
  val effect: SessionGitHubPublicationRequestedEffect? = null,
  val message: String,
) : SessionGitHubPublicationResult
