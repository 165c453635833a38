/*
 * A poll outcome carrying a reason string, serialized under the name "failed".
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("failed")
data class ToolsGitHubAuthorizeFailedResult(
  val reason: String,
) : ToolsGitHubAuthorizePollResult
