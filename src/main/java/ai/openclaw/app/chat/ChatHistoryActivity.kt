/*
 * A serializable record pairing a message id with its agent activity items.
 */
package ai.openclaw.app.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatHistoryActivity(
  val messageId: String,
  val items: List<ChatAgentActivity>,
)
