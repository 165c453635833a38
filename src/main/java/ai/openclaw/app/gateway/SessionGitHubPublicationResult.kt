/*
 * Sealed serializable result; in JSON, the status key names which subtype to decode.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("status")
internal sealed interface SessionGitHubPublicationResult
