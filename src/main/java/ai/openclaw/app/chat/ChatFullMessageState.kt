/*
 * Represents a message's complete content as loading, loaded, unavailable for a stated reason, or
 * failed.
 */
package ai.openclaw.app.chat

sealed interface ChatFullMessageState {
  data object Loading : ChatFullMessageState

  data class Loaded(val content: List<ChatMessageContent>) : ChatFullMessageState

  data class Unavailable(val reason: ChatFullMessageUnavailable) : ChatFullMessageState

  data object Failed : ChatFullMessageState
}
