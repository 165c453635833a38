/*
 * A poll-result case with no fields that serializes under the name access_denied instead of its
 * class name.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("access_denied")
data object ToolsGitHubAuthorizeAccessDeniedResult : ToolsGitHubAuthorizePollResult
