package ai.openclaw.app.voice

import kotlinx.coroutines.Job

/** One realtime tool call waiting to start or finish. */
internal class RealtimeAgentPendingCall(
  val callId: String,
  val session: RealtimeAgentSession,
) {
  /**
   * Both fields are mutable and set after construction; job starts null.
   */
  var job: Job? = null
  var failed: Boolean = false
}
