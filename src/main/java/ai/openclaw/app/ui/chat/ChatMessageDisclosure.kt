package ai.openclaw.app.ui.chat

import ai.openclaw.app.chat.ChatController
import ai.openclaw.app.chat.ChatFullMessageState
import ai.openclaw.app.chat.ChatFullMessageUnavailable
import ai.openclaw.app.chat.ChatMessage
import ai.openclaw.app.chat.ChatMessageContent
import ai.openclaw.app.i18n.nativeStringResource
import ai.openclaw.app.ui.design.ClawTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The "Show more" of long user messages in one session's timeline: a closed message shows its
 * preview; opening it reads the message in full from the gateway, showing the local text until
 * the read lands. Closing it cancels the read.
 */
internal class ChatMessageDisclosures(private val chat: ChatController) {
  /** Open messages by id, with their read (none for a message the gateway has not stored yet). */
  private val opened = mutableStateMapOf<String, ChatMessageDisclosureRead?>()
  private val results = mutableStateMapOf<String, ChatFullMessageState>()

  fun preview(message: ChatMessage): String? =
    if (message.role == "user") ChatUserMessageDisclosurePolicy.collapsedPreview(message.content.mapNotNull { it.text }.joinToString("\n")) else null

  fun isOpen(message: ChatMessage): Boolean = message.id in opened

  fun status(message: ChatMessage): ChatFullMessageState? = results[message.id]

  fun visibleContent(message: ChatMessage): List<ChatMessageContent> {
    val preview = preview(message) ?: return message.content
    if (!isOpen(message)) return listOf(ChatMessageContent(text = preview)) + message.content.filter { it.type != "text" }
    return (results[message.id] as? ChatFullMessageState.Loaded)?.content ?: message.content
  }

  fun toggle(message: ChatMessage, scope: CoroutineScope) {
    if (isOpen(message)) {
      opened.remove(message.id)?.job?.cancel()
      results.remove(message.id)
      return
    }
    val read = chat.beginFullMessageRead(message)?.let { ChatMessageDisclosureRead(message, it) }
    opened[message.id] = read
    if (read != null) {
      results[message.id] = ChatFullMessageState.Loading
      read.job = scope.launch { results[message.id] = chat.readFullMessage(read.read) }
    }
  }
}

/** Under a long user message: how its full read goes, and Show more / Show less. */
@Composable
internal fun ChatMessageDisclosure(disclosures: ChatMessageDisclosures, message: ChatMessage, scope: CoroutineScope) {
  if (disclosures.preview(message) == null) return
  val open = disclosures.isOpen(message)
  Column {
    val status =
      when (val state = disclosures.status(message)) {
        null, is ChatFullMessageState.Loaded -> null
        ChatFullMessageState.Loading -> nativeStringResource("Loading full message…")
        ChatFullMessageState.Failed -> nativeStringResource("The full message could not be loaded.")
        is ChatFullMessageState.Unavailable ->
          when (state.reason) {
            ChatFullMessageUnavailable.GatewayUpdate -> nativeStringResource("Update the Gateway to load the full message.")
            ChatFullMessageUnavailable.Disconnected -> nativeStringResource("Reconnect to load the full message.")
            ChatFullMessageUnavailable.NotFound -> nativeStringResource("The full message is no longer available.")
            ChatFullMessageUnavailable.TooLarge -> nativeStringResource("The full message is too large to display.")
          }
      }
    if (open && status != null) Text(status, color = ClawTheme.colors.textMuted, style = ClawTheme.type.caption)
    TextButton(onClick = { disclosures.toggle(message, scope) }) {
      Text(if (open) nativeStringResource("Show less") else nativeStringResource("Show more"))
    }
  }
}
