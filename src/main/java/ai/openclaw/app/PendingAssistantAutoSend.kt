package ai.openclaw.app

/** A prompt from the assistant entry point, sent on its own once the chat is ready. */
data class PendingAssistantAutoSend(
  val id: String,
  val prompt: String,
)
