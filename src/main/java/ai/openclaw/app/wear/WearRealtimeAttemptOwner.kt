/*
 * Owner of a realtime attempt, which also records the channel generation that carried it.
 */
package ai.openclaw.app.wear

data class WearRealtimeAttemptOwner(
  val nodeId: String,
  val attemptId: String,
  val channelGeneration: Long,
)
