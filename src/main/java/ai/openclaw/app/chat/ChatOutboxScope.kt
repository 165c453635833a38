/*
 * Pairs a session key with an owner agent id that cannot be null.
 */
package ai.openclaw.app.chat

data class ChatOutboxScope(
  val sessionKey: String,
  val ownerAgentId: String,
)
