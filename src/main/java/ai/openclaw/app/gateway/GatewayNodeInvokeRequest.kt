package ai.openclaw.app.gateway

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Node invoke request received from the gateway.
 * The params payload travels as a raw JSON string under the `paramsJSON` key.
 */
@Serializable
data class GatewayNodeInvokeRequest(
  val id: String,
  val nodeId: String,
  val command: String,
  @SerialName("paramsJSON") val paramsJson: String? = null,
  val timeoutMs: Long? = null,
  val idempotencyKey: String? = null,
)
