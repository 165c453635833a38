/*
 * Sealed root of poll results, whose subtype is chosen by matching the JSON "status" field to a
 * subtype's @SerialName.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("status")
sealed interface ToolsGitHubAuthorizePollResult
