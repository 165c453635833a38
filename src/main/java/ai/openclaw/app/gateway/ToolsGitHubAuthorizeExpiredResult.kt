/*
 * A poll outcome with no fields, serialized under the name "expired".
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("expired")
data object ToolsGitHubAuthorizeExpiredResult : ToolsGitHubAuthorizePollResult
