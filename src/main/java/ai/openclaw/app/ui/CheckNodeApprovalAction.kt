/*
 * Wraps checkNodeApproval in a function object so a UI callback can run it with no arguments,
 * reusing the view model and the two check flags bound at construction.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel
import androidx.compose.runtime.MutableState

internal class CheckNodeApprovalAction(
  private val viewModel: MainViewModel,
  private val nodeApprovalCheckRequested: MutableState<Boolean>,
  private val nodeApprovalCheckRefreshStarted: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    checkNodeApproval(
      viewModel = viewModel,
      nodeApprovalCheckRequested = nodeApprovalCheckRequested,
      nodeApprovalCheckRefreshStarted = nodeApprovalCheckRefreshStarted,
    )
  }
}
