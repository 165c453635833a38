/*
 * Marks one chat session as archived by sending a patch keyed by its key and owner agent.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel
import ai.openclaw.app.chat.ChatSessionEntry
import ai.openclaw.app.chat.ChatSessionPatch

internal suspend fun archiveChatSession(
  viewModel: MainViewModel,
  session: ChatSessionEntry,
) {
  viewModel.patchChatSession(
    patch =
      ChatSessionPatch(
        key = session.key,
        ownerAgentId = session.ownerAgentId,
        archived = true,
      ),
  )
}
