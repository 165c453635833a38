/*
 * A fieldless poll outcome, serialized under the name "incorrect_device_code"; as a data object it
 * has a single instance.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("incorrect_device_code")
data object ToolsGitHubAuthorizeIncorrectDeviceCodeResult : ToolsGitHubAuthorizePollResult
