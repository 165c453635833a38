/*
 * Carries a node event name with an optional payload, given either as a JsonElement or as a
 * string.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Both payloads default to null, so either may be left out when decoding; the string form uses the
 * JSON key payloadJSON.
 */
@Serializable
data class GatewayNodeEventParams(
  val event: String,
  val payload: JsonElement? = null,
  @SerialName("payloadJSON") val payloadJson: String? = null,
)
