/*
 * Refreshes session branches only if this branch opening is still current, so stale openings do
 * nothing.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.MainViewModel
import ai.openclaw.app.refreshChatSessionBranches

internal suspend fun chatBranchRefresh(
  opening: ChatBranchOpening,
  viewModel: MainViewModel,
  branchPicker: ChatModelPickerSessionOwner,
) {
  if (isCurrentBranchOpening(branchPicker, viewModel, opening)) {
    viewModel.refreshChatSessionBranches()
  }
}
