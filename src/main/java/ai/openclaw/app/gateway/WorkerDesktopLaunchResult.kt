/*
 * Serializable pair of an app string and a status string that defaults to "ready" when omitted.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class WorkerDesktopLaunchResult(
  val app: String,
  val status: String = "ready",
)
