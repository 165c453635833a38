/*
 * Switches the chat to the branch ending at leafEntryId, but only for a still-current opening that
 * the picker admits, and retires the picker session once the switch succeeds.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.MainViewModel
import ai.openclaw.app.canSwitchChatSessionBranch
import ai.openclaw.app.switchChatSessionBranch

internal suspend fun chatBranchSwitch(
  opening: ChatBranchOpening,
  branchPicker: ChatModelPickerSessionOwner,
  viewModel: MainViewModel,
  leafEntryId: String,
) {
  if (!isCurrentBranchOpening(branchPicker, viewModel, opening) ||
    !branchPicker.admit(opening.session)
  ) {
    return
  }
  // If the check or the switch fails, the picker session stays open.
  if (viewModel.canSwitchChatSessionBranch(
      opening.session.composerOwner,
      opening.selectionGeneration,
      leafEntryId,
    ) &&
    viewModel.switchChatSessionBranch(leafEntryId)
  ) {
    branchPicker.retire(opening.session)
  }
}
