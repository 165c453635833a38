/*
 * Renames a chat session through a patch carrying the new display name.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel
import ai.openclaw.app.chat.ChatSessionEntry
import ai.openclaw.app.chat.ChatSessionPatch

internal suspend fun renameChatSession(
  viewModel: MainViewModel,
  session: ChatSessionEntry,
  displayName: String?,
) {
  viewModel.patchChatSession(
    patch =
      ChatSessionPatch(
        key = session.key,
        ownerAgentId = session.ownerAgentId,
        displayName = displayName,
        clearDisplayName = displayName == null,
      ),
  )
}
