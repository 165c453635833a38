/*
 * A poll outcome serialized under the name "network_error", carrying retryAfterMs as a Long value.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("network_error")
data class ToolsGitHubAuthorizeNetworkErrorResult(
  val retryAfterMs: Long,
) : ToolsGitHubAuthorizePollResult
