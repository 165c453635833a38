package ai.openclaw.app.voice

import kotlinx.serialization.json.JsonElement

/** Completion envelope shared between the coordinator and the dispatch helper. */
internal data class RealtimeAgentCompletion(
  val sessionKey: String?,
  val state: String,
  val message: JsonElement?,
  val pendingCalls: Set<RealtimeAgentPendingCall> = emptySet(),
)
