/*
 * A run request either started, possibly without a run id, was skipped for a stated reason, or was
 * rejected without detail.
 */
package ai.openclaw.app

sealed interface GatewayCronRunOutcome {
  data class Started(val runId: String?) : GatewayCronRunOutcome

  data class Skipped(val reason: GatewayCronRunSkipReason) : GatewayCronRunOutcome

  data object Rejected : GatewayCronRunOutcome
}
