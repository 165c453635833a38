/*
 * Draws three kinds of progress for a running session: the plan card with a mark per step, one row
 * per pending tool call and a scrolling row of spawned sessions. Each composable only reads the
 * value it is given and keeps no state of its own beyond the swarm row's scroll position; taps on
 * a session go back through onOpen.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.chat.ChatPendingToolCall
import ai.openclaw.app.chat.ChatPlanStepStatus
import ai.openclaw.app.chat.ChatProgressCard
import ai.openclaw.app.chat.ChatSessionEntry
import ai.openclaw.app.i18n.nativeStringResource
import ai.openclaw.app.ui.design.ClawTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** The open session's plan: its note and each step with its state. */
@Composable
internal fun ChatProgressCardView(card: ChatProgressCard) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(ClawTheme.colors.surfaceRaised, RoundedCornerShape(8.dp))
      .padding(8.dp),
  ) {
    Text(nativeStringResource("Progress Card"), style = ClawTheme.type.caption, color = ClawTheme.colors.textMuted)
    // A null or blank note is skipped, so a plan with steps only shows just the caption and steps.
    card.markdown?.takeIf { it.isNotBlank() }?.let { Text(it, style = ClawTheme.type.body) }
    card.steps.forEach { step ->
      val mark = when (step.status) {
        ChatPlanStepStatus.Pending -> "○"
        ChatPlanStepStatus.InProgress -> "◐"
        ChatPlanStepStatus.Completed -> "✓"
      }
      Text("$mark ${step.step}", style = ClawTheme.type.body)
    }
  }
}

/** A tool call of the running reply: its name and subject, whether it is still running, its change so far. */
@Composable
internal fun ChatPendingToolCallRow(call: ChatPendingToolCall) {
  // The subject is the activity's title; without one, it is the first argument value, in the map's
  // iteration order, that is a JSON primitive with non-null content. Objects, arrays and JSON null
  // are skipped, so args {"opts": {…}, "path": "a.kt"} give "a.kt".
  val subject = call.activity?.title ?: call.args?.values?.firstNotNullOfOrNull { (it as? JsonPrimitive)?.contentOrNull }
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(ClawTheme.colors.surfaceRaised, RoundedCornerShape(8.dp))
      .padding(8.dp),
  ) {
    // listOfNotNull drops a missing subject, so a call named edit shows "edit" alone, or "edit ·
    // a.kt" with one.
    Text(listOfNotNull(call.name, subject).joinToString(" · "), style = ClawTheme.type.caption, color = ClawTheme.colors.textMuted)
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(
        when {
          // isError is nullable and only true counts as failure; an errored call reads Failed even
          // when it is also complete.
          call.isError == true -> nativeStringResource("Failed")
          call.isComplete -> nativeStringResource("Done")
          else -> nativeStringResource("Running")
        },
        style = ClawTheme.type.body,
        color = if (call.isError == true) ClawTheme.colors.warning else ClawTheme.colors.text,
      )
      // Shown only while the call carries a diff, e.g. "+12 −3".
      call.liveDiff?.let { diff ->
        Text("  +${diff.additions} −${diff.deletions}", style = ClawTheme.type.caption, color = ClawTheme.colors.textSubtle)
      }
    }
  }
}

/** The sessions the open one spawned; each opens in the chat. */
@Composable
internal fun ChatSwarmRow(sessions: List<ChatSessionEntry>, onOpen: (ChatSessionEntry) -> Unit) {
  // Scrolls sideways so many spawned sessions stay on one line; each button shows the display
  // name, or the session key when there is none.
  Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.horizontalScroll(rememberScrollState())) {
    Text(nativeStringResource("Swarm"), style = ClawTheme.type.caption, color = ClawTheme.colors.textMuted)
    sessions.forEach { session ->
      TextButton(onClick = { onOpen(session) }) { Text(session.displayName ?: session.key) }
    }
  }
}
