package ai.openclaw.app

/** Stops the read-aloud of a chat message, if one is being read. */
fun MainViewModel.stopChatMessageSpeech() {
  nodeApp.runtime.value?.messageSpeech?.stop()
}
