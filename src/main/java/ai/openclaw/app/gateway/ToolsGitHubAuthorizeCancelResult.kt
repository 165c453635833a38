/*
 * Serializable reply with one required cancelled flag; decoding fails if that field is missing.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class ToolsGitHubAuthorizeCancelResult(
  val cancelled: Boolean,
)
