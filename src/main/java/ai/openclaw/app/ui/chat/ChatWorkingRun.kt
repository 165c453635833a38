/*
 * Records a run's clock key, first-seen elapsed time and optional output token count.
 */
package ai.openclaw.app.ui.chat

internal data class ChatWorkingRun(
  val clockKey: String,
  val observedAtElapsedMs: Long,
  val outputTokens: Long?,
)
