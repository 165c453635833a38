/*
 * Sends a label patch for a session: an empty label is sent as null with clearLabel set, so ""
 * clears the label and "x" sets it.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel
import ai.openclaw.app.chat.ChatSessionPatch

private suspend fun updateSessionLabel(viewModel: MainViewModel, session: SessionActionTarget, label: String) {
  viewModel.patchChatSession(
    ChatSessionPatch(
      key = session.key,
      ownerAgentId = session.ownerAgentId,
      label = label.ifEmpty { null },
      clearLabel = label.isEmpty(),
    ),
  )
}
