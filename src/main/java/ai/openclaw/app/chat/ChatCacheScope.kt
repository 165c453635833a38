/*
 * Value pairing a gateway id with a connection generation number.
 */
package ai.openclaw.app.chat

data class ChatCacheScope(
  val gatewayId: String,
  val connectionGeneration: Long,
)
