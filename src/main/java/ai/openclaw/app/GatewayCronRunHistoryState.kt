/*
 * Run history state for one automation: Idle holds no id, while Loading, Loaded and Error each
 * carry the id they concern.
 */
package ai.openclaw.app

sealed interface GatewayCronRunHistoryState {
  data object Idle : GatewayCronRunHistoryState

  data class Loading(val id: String) : GatewayCronRunHistoryState

  data class Loaded(
    val id: String,
    val runs: List<GatewayCronRunSummary>,
  ) : GatewayCronRunHistoryState

  data class Error(
    val id: String,
    val message: String,
  ) : GatewayCronRunHistoryState
}
