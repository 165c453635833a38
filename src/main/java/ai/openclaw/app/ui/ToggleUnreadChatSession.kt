/*
 * Flips a session's unread flag through a patch.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel
import ai.openclaw.app.chat.ChatSessionEntry
import ai.openclaw.app.chat.ChatSessionPatch

internal suspend fun toggleUnreadChatSession(
  viewModel: MainViewModel,
  session: ChatSessionEntry,
) {
  viewModel.patchChatSession(
    patch =
      ChatSessionPatch(
        key = session.key,
        ownerAgentId = session.ownerAgentId,
        unread = session.unread != true,
      ),
  )
}
