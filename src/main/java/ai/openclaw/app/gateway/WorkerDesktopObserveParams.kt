/*
 * Serializable parameters with a required environmentId and an optional control flag that is null
 * when omitted.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class WorkerDesktopObserveParams(
  val environmentId: String,
  val control: Boolean? = null,
)
