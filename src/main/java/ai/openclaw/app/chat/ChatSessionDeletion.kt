package ai.openclaw.app.chat

/** A session deleted on a gateway: the composer state kept for it goes too. */
data class ChatSessionDeletion(
  val gatewayId: String?,
  val agentId: String,
  val sessionKey: String,
  val mainSessionKey: String,
)
