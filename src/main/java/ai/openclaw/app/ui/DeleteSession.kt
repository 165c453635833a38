/*
 * Asks the view model to delete a session by its key and owner agent.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel

internal suspend fun deleteSession(viewModel: MainViewModel, session: SessionActionTarget) {
  viewModel.deleteChatSession(sessionKey = session.key, ownerAgentId = session.ownerAgentId)
}
