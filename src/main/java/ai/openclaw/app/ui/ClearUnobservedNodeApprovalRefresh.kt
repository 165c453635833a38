/*
 * Clears a pending node approval check request only when
 * nodeApprovalCheckShouldClearUnobservedRefresh holds both before and after a 750 ms suspension,
 * reading all four states fresh each time.
 */
package ai.openclaw.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal suspend fun clearUnobservedNodeApprovalRefresh(
    step: MutableState<OnboardingStep>,
    nodeApprovalCheckRequested: MutableState<Boolean>,
    nodeApprovalCheckRefreshStarted: MutableState<Boolean>,
    nodesDevicesRefreshing: State<Boolean>,
) {
  if (!nodeApprovalCheckShouldClearUnobservedRefresh(
      step.value,
      nodeApprovalCheckRequested.value,
      nodeApprovalCheckRefreshStarted.value,
      nodesDevicesRefreshing.value,
    )
  ) {
    return
  }

  // Wait briefly, then re-check before dropping the pending request.
  delay(750L)
  // The states are read again here, so any change during the pause, such as the step moving on, is
  // judged with current values before anything is cleared.
  if (nodeApprovalCheckShouldClearUnobservedRefresh(
      step.value,
      nodeApprovalCheckRequested.value,
      nodeApprovalCheckRefreshStarted.value,
      nodesDevicesRefreshing.value,
    )
  ) {
    // Only the request flag is reset. nodeApprovalCheckRefreshStarted keeps its value.
    nodeApprovalCheckRequested.value = false
  }
}
