/*
 * Serializable error detail whose code and message both default to null.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable

@Serializable
data class GatewayNodeInvokeResultParamsError(
  val code: String? = null,
  val message: String? = null,
)
