/*
 * Pairs a chat message with its full-message read and a mutable, initially null job.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.chat.ChatController
import ai.openclaw.app.chat.ChatMessage
import kotlinx.coroutines.Job

internal class ChatMessageDisclosureRead(
  val message: ChatMessage,
  val read: ChatController.FullMessageRead,
) {
  var job: Job? = null
}
