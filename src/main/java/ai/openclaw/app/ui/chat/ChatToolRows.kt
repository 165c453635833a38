/*
 * Turns a finished tool call into a row: the tool name is reduced to a kind, the kind and the
 * result text pick an outcome line and an output label, and the composable shows these with the
 * output folded away. A tap opens the output only when there is any. A browser tab the tool used
 * is shown beneath in every case, opened or not.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.chat.ChatToolActivity
import ai.openclaw.app.i18n.nativeStringResource
import ai.openclaw.app.ui.design.ClawTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The kind of a finished tool call, from its tool name. */
internal fun completedToolKind(name: String): CompletedToolKind =
  when (name.lowercase().substringAfterLast('.').substringAfterLast(':')) {
    "bash", "exec", "shell", "command", "run", "process" -> CompletedToolKind.Command
    "read", "read_file", "view", "cat" -> CompletedToolKind.Read
    "edit", "apply_patch", "patch", "str_replace", "multi_edit" -> CompletedToolKind.Edit
    "write", "write_file", "create" -> CompletedToolKind.Write
    "grep", "glob", "search", "find", "web_search", "ls" -> CompletedToolKind.Search
    "fetch", "web_fetch", "browser", "http" -> CompletedToolKind.Fetch
    "todo", "todo_write", "plan", "update_plan", "progress" -> CompletedToolKind.Progress
    else -> CompletedToolKind.Other
  }

/** How a finished tool call's result shows: its outcome line and, when any, its output. */
internal fun completedToolResultPresentation(activity: ChatToolActivity, kind: CompletedToolKind): CompletedToolResultPresentation {
  // Trailing whitespace is dropped and a blank result counts as no output, so every `output !=
  // null` test below means there is text to show.
  val output = activity.result?.trimEnd()?.takeIf { it.isNotBlank() }
  // Counts lines of the trimmed text: "a\nb" gives 2, and no output gives 0.
  val lines = output?.lines()?.size ?: 0
  val outcome =
    when {
      // An error wins over every kind. Its text is the first non-blank line of the output: "\n
      // \nboom" gives "Failed: boom".
      activity.isError -> output?.lineSequence()?.firstOrNull { it.isNotBlank() }?.let { "Failed: $it" } ?: "Failed"
      // Read and Search report the line count only when there is output. Without output they fall
      // through to "Done".
      kind == CompletedToolKind.Read && output != null -> "Read $lines lines"
      kind == CompletedToolKind.Search && output != null -> "$lines results"
      // Edit and Write say "Saved" whether or not they returned output.
      kind == CompletedToolKind.Edit || kind == CompletedToolKind.Write -> "Saved"
      else -> "Done"
    }
  // The output label is null whenever the output is, so the row never shows a label over nothing.
  return CompletedToolResultPresentation(
    expandable = output != null,
    output = output,
    outputLabel = when (kind) {
      // Commands label their output "Output", fetches "Response", and every other kind "Result".
      CompletedToolKind.Command -> "Output"
      CompletedToolKind.Fetch -> "Response"
      else -> output?.let { "Result" }
    }.takeIf { output != null },
    outcome = outcome,
  )
}

/** A finished tool call: its name and detail, its outcome, and its output when opened. */
@Composable
internal fun ChatCompletedToolRow(activity: ChatToolActivity) {
  val presentation = completedToolResultPresentation(activity, completedToolKind(activity.name))
  // Keyed on the call id and name, so a different call in this slot starts closed; being saveable,
  // the open state outlives recreation of the screen.
  var expanded by rememberSaveable(activity.toolCallId, activity.name) { mutableStateOf(false) }
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(ClawTheme.colors.surfaceRaised, RoundedCornerShape(8.dp))
      .clickable(enabled = presentation.expandable) { expanded = !expanded }
      .padding(8.dp),
  ) {
    // The detail follows the name after " · ", or the name stands alone when there is no detail.
    Text(listOfNotNull(activity.name, activity.detail).joinToString(" · "), style = ClawTheme.type.caption, color = ClawTheme.colors.textMuted)
    presentation.outcome?.let {
      Text(nativeStringResource(it), style = ClawTheme.type.body, color = if (activity.isError) ClawTheme.colors.warning else ClawTheme.colors.text)
    }
    // Output appears only while opened. The click handler above is disabled when there is nothing
    // to open.
    if (expanded && presentation.output != null) {
      presentation.outputLabel?.let { Text(nativeStringResource(it), style = ClawTheme.type.caption, color = ClawTheme.colors.textSubtle) }
      ChatCodeBlock(presentation.output, language = null)
    }
    // Only the tab's non-null node, profile and target id go into the presentation's list.
    activity.browserTab?.let { tab ->
      ChatBrowserTabRow(ChatBrowserPresentation(listOfNotNull(tab.node, tab.profile, tab.targetId), tab))
    }
  }
}

/** The browser tab a tool worked in: its title and address. */
@Composable
internal fun ChatBrowserTabRow(presentation: ChatBrowserPresentation) {
  val tab = presentation.tab
  Column(modifier = Modifier.padding(top = 4.dp)) {
    // The headline falls back from title to address to target.
    Text(tab.title ?: tab.url ?: tab.target, style = ClawTheme.type.body)
    // The address gets a second line only when it differs from the title.
    tab.url?.takeIf { it != tab.title }?.let { Text(it, style = ClawTheme.type.caption, color = ClawTheme.colors.textMuted) }
  }
}
