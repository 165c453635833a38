/*
 * Records that a refresh was seen running while a node approval check was requested.
 */
package ai.openclaw.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun markNodeApprovalRefreshStarted(
    nodeApprovalCheckRequested: MutableState<Boolean>,
    nodesDevicesRefreshing: State<Boolean>,
    nodeApprovalCheckRefreshStarted: MutableState<Boolean>,
) {
  // The flag is only set here, never cleared.
  if (nodeApprovalCheckRequested.value &&
    nodesDevicesRefreshing.value
  ) {
    nodeApprovalCheckRefreshStarted.value = true
  }
}
