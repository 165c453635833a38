/*
 * Pairs a session key with newest and completed item ids and an end time.
 */
package ai.openclaw.app.chat

internal data class ChatTranscriptAnchorState(
  val sessionKey: String,
  val newestItemId: String?,
  val completedEndedAt: Long?,
  val completedNewestItemId: String?,
)
