/*
 * Poll result variant that serializes under the name "slow_down" and carries only a retryAfterMs
 * value.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("slow_down")
data class ToolsGitHubAuthorizeSlowDownResult(
  val retryAfterMs: Long,
) : ToolsGitHubAuthorizePollResult
