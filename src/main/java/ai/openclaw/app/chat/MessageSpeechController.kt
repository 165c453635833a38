package ai.openclaw.app.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** A chat message being read aloud, and how far. */
data class MessageSpeechState(
  val messageId: String,
  val phase: Phase,
) {
  enum class Phase { Preparing, Speaking, Finished }

  fun isActive(): Boolean = phase != Phase.Finished
}

/** The read-aloud of chat messages: which message is being spoken, if any. */
class MessageSpeechController {
  private val _state = MutableStateFlow<MessageSpeechState?>(null)
  val state: StateFlow<MessageSpeechState?> = _state.asStateFlow()

  fun begin(messageId: String) {
    _state.value = MessageSpeechState(messageId, MessageSpeechState.Phase.Preparing)
  }

  fun speaking(messageId: String) {
    if (_state.value?.messageId == messageId) _state.value = MessageSpeechState(messageId, MessageSpeechState.Phase.Speaking)
  }

  fun stop() {
    _state.value = null
  }
}
