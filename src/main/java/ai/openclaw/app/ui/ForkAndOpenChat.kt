/*
 * Forks a chat session and, if a new key comes back, switches to that session and opens the chat.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel
import ai.openclaw.app.chat.ChatSessionEntry

internal suspend fun forkAndOpenChat(
  viewModel: MainViewModel,
  session: ChatSessionEntry,
  onOpenChat: () -> Unit,
) {
  val newKey =
    viewModel.forkChatSession(
      sourceKey = session.key,
      ownerAgentId = session.ownerAgentId,
      parentHasActiveRun = session.hasActiveRun == true,
    )
  // A null key means there is nothing to open, so the switch and the callback are both skipped.
  if (newKey != null) {
    viewModel.switchChatSession(sessionKey = newKey, ownerAgentId = session.ownerAgentId)
    onOpenChat()
  }
}
