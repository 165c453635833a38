package ai.openclaw.app.voice

/** Deferred finish: whether an error may still be submitted, plus completions nobody handled. */
internal data class RealtimeAgentPendingFinish(
  val canSubmitError: Boolean,
  val unhandled: List<RealtimeAgentUnhandledCompletion>,
)
