/*
 * Sends a value patch for a session with surrounding whitespace trimmed, so " high " becomes
 * "high" and an all-blank input becomes empty.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel
import ai.openclaw.app.chat.ChatSessionPatch

private suspend fun updateSessionValue(viewModel: MainViewModel, session: SessionActionTarget, value: String) {
  viewModel.patchChatSession(
    ChatSessionPatch(
      key = session.key,
      ownerAgentId = session.ownerAgentId,
      value = value.trim(),
    ),
  )
}
