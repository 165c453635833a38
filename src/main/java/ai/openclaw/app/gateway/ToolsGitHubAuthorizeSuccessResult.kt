/*
 * Poll result variant carrying the GitHub status once authorization succeeds.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * "success" names this variant when a poll result is serialized polymorphically.
 */
@Serializable
@SerialName("success")
data class ToolsGitHubAuthorizeSuccessResult(
  val githubStatus: ToolsGitHubStatusResult,
) : ToolsGitHubAuthorizePollResult
