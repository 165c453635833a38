/*
 * Serializable protocol error with a required code and message. When details, retryable and
 * retryAfterMs are absent from the input, they default to null.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class GatewayProtocolError(
  val code: String,
  val message: String,
  val details: JsonElement? = null,
  val retryable: Boolean? = null,
  val retryAfterMs: Long? = null,
)
