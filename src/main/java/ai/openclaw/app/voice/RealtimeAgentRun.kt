/*
 * Records which tool call and relay session an agent run answers.
 */
package ai.openclaw.app.voice

internal data class RealtimeAgentRun(
  val callId: String,
  val session: RealtimeAgentSession,
  val agentSessionKey: String,
)
