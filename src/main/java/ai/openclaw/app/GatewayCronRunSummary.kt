/*
 * One run history entry; ts is the only required field, and every other field may be null.
 */
package ai.openclaw.app

data class GatewayCronRunSummary(
  val ts: Long,
  val runId: String?,
  val status: String?,
  val summary: String?,
  val error: String?,
  val durationMs: Long?,
  val deliveryStatus: String?,
  val sessionKey: String?,
  val model: String?,
)
