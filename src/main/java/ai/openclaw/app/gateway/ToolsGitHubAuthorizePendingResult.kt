/*
 * Poll result variant decoded when the JSON "status" discriminator equals "pending"; carries
 * retryAfterMs.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("pending")
data class ToolsGitHubAuthorizePendingResult(
    val retryAfterMs: Long,
) : ToolsGitHubAuthorizePollResult
