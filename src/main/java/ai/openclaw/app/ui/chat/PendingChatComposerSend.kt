package ai.openclaw.app.ui.chat

import ai.openclaw.app.chat.ChatComposerOwner

/**
 * A composer send on its way into the outbox under [commandId]: its text and attachments come back
 * to [owner]'s composer if the outbox did not take it.
 */
data class PendingChatComposerSend(
  val commandId: String,
  val owner: ChatComposerOwner,
  val text: String,
  val attachments: List<PendingAttachment> = emptyList(),
)
