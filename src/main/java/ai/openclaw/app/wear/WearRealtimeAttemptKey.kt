/*
 * Identifies a realtime attempt by the sending node and attempt id.
 */
package ai.openclaw.app.wear

internal data class WearRealtimeAttemptKey(
  val nodeId: String,
  val attemptId: String,
)
