/*
 * Moves one chat session into the given category by sending a patch keyed by its key and owner
 * agent.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel
import ai.openclaw.app.chat.ChatSessionEntry
import ai.openclaw.app.chat.ChatSessionPatch

internal suspend fun setChatSessionCategory(
  viewModel: MainViewModel,
  session: ChatSessionEntry,
  category: String,
) {
  viewModel.patchChatSession(
    patch =
      ChatSessionPatch(
        key = session.key,
        ownerAgentId = session.ownerAgentId,
        category = category,
      ),
  )
}
