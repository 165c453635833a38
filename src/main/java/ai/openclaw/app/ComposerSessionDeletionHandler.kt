/*
 * Clears the view model's chat composer session for a deleted chat session.
 */
package ai.openclaw.app

import ai.openclaw.app.chat.ChatSessionDeletion

internal class ComposerSessionDeletionHandler(private val deletion: ChatSessionDeletion, private val model: MainViewModel) {
  suspend fun clear() {
    // Does nothing when the deletion has no gateway id.
    deletion.gatewayId?.let { gatewayId ->
      model.clearChatComposerSession(
        gatewayId = gatewayId,
        agentId = deletion.agentId,
        sessionKey = deletion.sessionKey,
        mainSessionKey = deletion.mainSessionKey,
      )
    }
  }
}
