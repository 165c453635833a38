/*
 * Lookup result holding a session key and a card, either of which may be null.
 */
package ai.openclaw.app.chat

data class ChatProgressCardGetResult(
  val sessionKey: String?,
  val card: ChatProgressCard?,
)
