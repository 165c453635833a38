/*
 * Serializable parameters pairing an environment id with the app name to launch.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class WorkerDesktopLaunchParams(
  val environmentId: String,
  val app: String,
)
