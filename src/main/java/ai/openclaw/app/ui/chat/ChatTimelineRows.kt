package ai.openclaw.app.ui.chat

import ai.openclaw.app.chat.ChatMessage
import ai.openclaw.app.chat.ChatQuestionDraft
import ai.openclaw.app.chat.ChatQuestionPrompt
import ai.openclaw.app.i18n.nativeStringResource
import ai.openclaw.app.ui.design.ClawTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.net.URI
import java.text.DateFormat
import java.util.Date

/** Where relative links of a message point: the gateway's address, base path and public origin. */
data class ChatSourceLinkContext(val gatewayUrl: String?, val basePath: String, val publicOrigin: String?)

/** A link a message cites: its absolute [url] and the [host] shown for it. */
data class ChatSourcePreview(val url: String, val host: String)

private val markdownLink = Regex("""\[[^\]]*]\(([^)\s]+)\)""")
private val bareLink = Regex("""https?://[^\s<>()\[\]"']+""")

/**
 * The links [current] cites (markdown links first, then bare addresses), each once; relative links
 * resolve against the public origin, else the gateway, under its base path. A message no longer in
 * [messages] cites nothing.
 */
fun extractChatSourcePreviews(messages: List<ChatMessage>, current: ChatMessage, context: ChatSourceLinkContext): List<ChatSourcePreview> {
  if (messages.none { it.id == current.id }) return emptyList()
  val text = current.content.mapNotNull { it.text }.joinToString("\n")
  val links = markdownLink.findAll(text).map { it.groupValues[1] } + bareLink.findAll(text).map { it.value.trimEnd('.', ',', ';', ':') }
  val base = (context.publicOrigin ?: context.gatewayUrl)?.trimEnd('/')
  return links.mapNotNull { link ->
    val url = when {
      link.startsWith("http://") || link.startsWith("https://") -> link
      link.startsWith("/") && base != null -> base + context.basePath.trimEnd('/') + link
      else -> return@mapNotNull null
    }
    val host = runCatching { URI(url).host }.getOrNull() ?: return@mapNotNull null
    ChatSourcePreview(url, host)
  }.distinctBy { it.url }.toList()
}

/** The caption under a message: its time, or null when it has none. */
fun chatMessageMetadata(message: ChatMessage): String? =
  message.timestampMs?.let { DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it)) }

/** The source of a running tool's output; the timeline keys tool rows on it. */
class LiveToolActivityBridge

@Composable
internal fun ChatNotice(title: String, text: String) {
  ChatSystemNoticeRow(ChatTimelineItem.SystemNotice(title, text))
}

/** A tool's result row; [sessionKey] is the session the tool ran in. */
@Composable
internal fun ToolActivityDisclosure(activity: ChatTimelineItem.ToolActivity, sessionKey: String) {
  ChatCompletedToolRow(activity.activity)
}

/**
 * The agent's questions with their options: a tap picks an option (several where a question allows
 * it), Submit sends the picks, Skip declines.
 */
@Composable
internal fun ChatQuestionCard(
  prompt: ChatQuestionPrompt,
  onDraftChanged: (ChatQuestionPrompt, (ChatQuestionDraft?) -> ChatQuestionDraft) -> Unit,
  onResolve: (ChatQuestionPrompt, Map<String, List<String>>) -> Unit,
  onSkip: (ChatQuestionPrompt) -> Unit,
) {
  val answers = prompt.draft?.answers.orEmpty()
  Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
    prompt.record.questions.forEach { question ->
      Text(question.header, style = ClawTheme.type.caption, color = ClawTheme.colors.textMuted)
      Text(question.question, style = ClawTheme.type.body)
      question.options.forEach { option ->
        val value = option.value ?: option.label
        val picked = value in answers[question.questionId].orEmpty()
        TextButton(onClick = {
          onDraftChanged(prompt) { draft ->
            val current = draft?.answers.orEmpty()
            val chosen = current[question.questionId].orEmpty()
            val next = when {
              picked -> chosen - value
              question.multiSelect == true -> chosen + value
              else -> listOf(value)
            }
            ChatQuestionDraft(current + (question.questionId to next))
          }
        }) {
          Text((if (picked) "✓ " else "") + option.label, fontWeight = if (picked) FontWeight.SemiBold else null)
        }
      }
    }
    Row {
      TextButton(onClick = { onResolve(prompt, answers) }, enabled = answers.values.any { it.isNotEmpty() }) { Text(nativeStringResource("Submit")) }
      TextButton(onClick = { onSkip(prompt) }) { Text(nativeStringResource("Skip")) }
    }
  }
}

/** "Worked for …" over a finished turn's work; a tap opens or closes it. */
@Composable
internal fun ChatWorkedSummary(item: ChatTimelineItem.WorkedSummary, onToggle: () -> Unit) {
  TextButton(onClick = onToggle) {
    Text(
      item.duration?.let { duration -> nativeStringResource("Worked for \$duration", duration) } ?: nativeStringResource("Worked"),
      color = ClawTheme.colors.textMuted,
      style = ClawTheme.type.caption,
    )
  }
}

@Composable
internal fun ChatTurnRecapRow(recap: String) {
  Text(recap, color = ClawTheme.colors.textMuted, style = ClawTheme.type.caption, modifier = Modifier.padding(horizontal = 8.dp))
}

/**
 * The reply not yet begun: "Thinking…", with the output tokens when the gateway reports them.
 * [clockKey] and [observedAtElapsedMs] identify the run (its start stays while its key does); the
 * row shows no running clock, as an endless ticker would keep the screen busy.
 */
@Composable
internal fun ChatTypingIndicatorBubble(clockKey: String, observedAtElapsedMs: Long, outputTokens: Long?) {
  Text(
    nativeStringResource("Thinking…") + (outputTokens?.let { " · ↓$it" } ?: ""),
    color = ClawTheme.colors.textMuted,
    style = ClawTheme.type.caption,
  )
}
