/*
 * Holds one cached message: gateway, agent and session ids, rowOrder, role, the textPartsJson
 * string, and a nullable timestamp and idempotency key.
 */
package ai.openclaw.app.chat

data class CachedMessageEntity(
  val gatewayId: String,
  val agentId: String,
  val sessionKey: String,
  val rowOrder: Int,
  val role: String,
  val textPartsJson: String,
  val timestampMs: Long?,
  val idempotencyKey: String?,
)
