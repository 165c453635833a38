package ai.openclaw.app

import ai.openclaw.app.chat.MessageSpeechState
import kotlinx.coroutines.flow.StateFlow

/** The chat message being read aloud, if any. */
val MainViewModel.chatMessageSpeech: StateFlow<MessageSpeechState?> get() = nodeApp.ensureBackgroundRuntime().messageSpeech.state

/** Reads chat message [messageId] ([text]) aloud, or stops it when it is the one being read. */
fun MainViewModel.toggleChatMessageSpeech(messageId: String, text: String) {
  nodeApp.ensureBackgroundRuntime().messageSpeech.toggle(messageId, text)
}

/** Stops the read-aloud of a chat message, if one is being read. */
fun MainViewModel.stopChatMessageSpeech() {
  nodeApp.runtime.value?.messageSpeech?.stop()
}
