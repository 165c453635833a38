/*
 * Start data for a GitHub device login: the code to show, plus expiry and polling timings.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

/**
 * verificationUri takes GitHub's device page when the decoded input omits it.
 */
@Serializable
data class ToolsGitHubAuthorizeStartResult(
  val requestId: String,
  val userCode: String,
  val verificationUri: String = "https://github.com/login/device",
  val expiresInMs: Long,
  val pollAfterMs: Long,
)
