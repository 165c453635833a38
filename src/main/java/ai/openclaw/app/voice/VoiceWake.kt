package ai.openclaw.app.voice

/** A wake-word recognizer; [start] and [stop] carry the operation they belong to. */
interface VoiceWakeRecognizer {
  val isAvailable: Boolean

  fun start(operationId: Long, onEvent: (VoiceWakeRecognitionEvent) -> Unit)

  fun stop(operationId: Long)
}

sealed interface VoiceWakeRecognitionEvent {
  data object Ready : VoiceWakeRecognitionEvent

  /** A wake phrase was heard, followed by a command; [match] holds both. */
  data class Heard(val match: VoiceWakeMatch) : VoiceWakeRecognitionEvent

  data class Failed(val message: String) : VoiceWakeRecognitionEvent
}

/** A heard wake phrase and the command spoken after it. */
data class VoiceWakeMatch(
  val wakeWord: String,
  val command: String,
)

/** Why wake listening is held off; any one reason suppresses it. */
enum class VoiceWakeSuppressionReason {
  MessageSpeech,
  VoiceReply,
  ExternalAudioCapture,
}
