/*
 * Serializable poll parameters holding one requestId string.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class ToolsGitHubAuthorizePollParams(
    val requestId: String,
)
