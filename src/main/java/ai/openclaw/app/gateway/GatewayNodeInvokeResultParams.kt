/*
 * Serializable parameters reporting a node invocation's outcome: success flag, optional payload as
 * a JSON element or a raw string under "payloadJSON", and optional error.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class GatewayNodeInvokeResultParams(
  val id: String,
  val nodeId: String,
  val ok: Boolean,
  val payload: JsonElement? = null,
  @SerialName("payloadJSON")
  val payloadJson: String? = null,
  val error: GatewayNodeInvokeResultParamsError? = null,
)
