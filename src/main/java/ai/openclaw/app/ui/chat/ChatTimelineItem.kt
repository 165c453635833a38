package ai.openclaw.app.ui.chat

import ai.openclaw.app.chat.ChatMessage
import ai.openclaw.app.chat.ChatOutboxItem
import ai.openclaw.app.chat.ChatOutboxStatus
import ai.openclaw.app.chat.ChatQuestionPrompt
import ai.openclaw.app.chat.ChatToolActivity

/** Kinds of divider rows the timeline shows between messages. */
enum class SystemDividerKind { Compaction, Reset }

/** One row of the chat timeline; [key] is stable while the row stays. */
sealed interface ChatTimelineItem {
  val key: String

  data class Message(val message: ChatMessage, val hasUnresolvedTools: Boolean = false) : ChatTimelineItem {
    override val key: String get() = "message:${message.id}"
  }

  data class OutboxCommand(val item: ChatOutboxItem) : ChatTimelineItem {
    override val key: String get() = "outbox:${item.id}"
  }

  /** A queued message that may have reached the gateway before it went away: not sent again by itself. */
  data class RecoveryOutboxCommand(val item: ChatOutboxItem) : ChatTimelineItem {
    override val key: String get() = "recovery:${item.id}"
  }

  data class OutboxRecoveryHeader(val count: Int) : ChatTimelineItem {
    override val key: String get() = "recovery-header"
  }

  /** A tool's result from message [messageId] (its [index]th tool part), drawn on its own row. */
  data class ToolActivity(val messageId: String, val index: Int, val activity: ChatToolActivity) : ChatTimelineItem {
    override val key: String get() = "tool:$messageId:$index"
  }

  /** A question the agent asks, answered in the timeline. */
  data class QuestionPrompt(val prompt: ChatQuestionPrompt) : ChatTimelineItem {
    override val key: String get() = "question:${prompt.record.id}"
  }

  /** How long a finished turn worked; its [key] opens and closes the turn's work. */
  data class WorkedSummary(override val key: String, val duration: String?) : ChatTimelineItem

  /** A short recap of a finished turn. */
  data class TurnRecapSummary(val runId: String, val recap: String) : ChatTimelineItem {
    override val key: String get() = "recap:$runId"
  }

  data class SystemNotice(val label: String, val body: String?) : ChatTimelineItem {
    override val key: String get() = "notice:$label"
  }

  data class SystemDivider(
    val kind: SystemDividerKind,
    val label: String,
    val metric: String?,
    val secondary: String?,
  ) : ChatTimelineItem {
    override val key: String get() = "divider:$kind:$label"
  }

  data class StreamingAssistant(val text: String) : ChatTimelineItem {
    override val key: String get() = "streaming"
  }

  data object Thinking : ChatTimelineItem {
    override val key: String get() = "thinking"
  }
}

/**
 * The timeline of the open session: its messages (each followed by its tool results), the agent's
 * open [questions], then the outbox (messages not yet taken by the
 * gateway, those to recover under their header), then the reply being streamed, or a thinking row
 * while a run has shown no text yet.
 */
fun buildChatTimeline(
  messages: List<ChatMessage>,
  outbox: List<ChatOutboxItem>,
  streamingText: String?,
  running: Boolean,
  questions: List<ChatQuestionPrompt> = emptyList(),
): List<ChatTimelineItem> = buildList {
  messages.forEach { message ->
    add(ChatTimelineItem.Message(message))
    message.content.mapNotNull { it.toolActivity }.forEachIndexed { index, activity ->
      add(ChatTimelineItem.ToolActivity(message.id, index, activity))
    }
  }
  questions.forEach { add(ChatTimelineItem.QuestionPrompt(it)) }
  val (recovery, pending) = outbox.partition { it.status == ChatOutboxStatus.Failed && it.hadUnacknowledgedSend }
  pending.forEach { add(ChatTimelineItem.OutboxCommand(it)) }
  if (recovery.isNotEmpty()) {
    add(ChatTimelineItem.OutboxRecoveryHeader(recovery.size))
    recovery.forEach { add(ChatTimelineItem.RecoveryOutboxCommand(it)) }
  }
  when {
    !streamingText.isNullOrEmpty() -> add(ChatTimelineItem.StreamingAssistant(streamingText))
    running -> add(ChatTimelineItem.Thinking)
  }
}
