package ai.openclaw.app.voice

/**
 * Keeps session key, state and message; pending calls are dropped.
 */
private fun RealtimeAgentCompletion.toUnhandled(runId: String) =
  RealtimeAgentUnhandledCompletion(sessionKey, runId, state, message)
