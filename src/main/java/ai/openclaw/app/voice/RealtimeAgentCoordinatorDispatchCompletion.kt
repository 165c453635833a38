/*
 * Answers a run's tool call from its completion: "aborted" or "error" submits the state name as an
 * error, and "final" submits the assistant text as a result; any other state sends nothing.
 */
package ai.openclaw.app.voice

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal suspend fun RealtimeAgentCoordinator.dispatchCompletion(completion: RealtimeAgentCompletion, run: RealtimeAgentRun) {
  when (completion.state) {
    "aborted", "error" -> submitError(
      run.session,
      run.callId,
      completion.state,
    )
    "final" -> submitResult(
      run.session,
      run.callId,
      buildJsonObject {
        // A message without assistant text gives an empty string.
        put("text", JsonPrimitive(ChatEventText.assistantTextFromMessage(completion.message).orEmpty()))
      },
    )
    else -> Unit
  }
}
