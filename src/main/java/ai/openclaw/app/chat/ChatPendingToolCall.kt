/*
 * Records one tool call with its arguments, start time, and error and completion flags, plus
 * optional diff, activity, run and presentation links.
 */
package ai.openclaw.app.chat

import kotlinx.serialization.json.JsonObject

data class ChatPendingToolCall(
  val toolCallId: String,
  val name: String,
  val args: JsonObject? = null,
  val startedAtMs: Long,
  val isError: Boolean? = null,
  val liveDiff: ChatDiffStat? = null,
  val activity: ChatAgentActivity? = null,
  val isComplete: Boolean = false,
  val runId: String? = null,
  val presentationId: String? = null,
)
