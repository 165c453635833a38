package ai.openclaw.app.voice

/** Who spoke a line of the voice conversation. */
enum class VoiceConversationRole {
  User,
  Assistant,
}

/** One line of the voice conversation shown while the mic or Talk is on. */
data class VoiceConversationEntry(
  val id: String,
  val role: VoiceConversationRole,
  val text: String,
  val isStreaming: Boolean,
  val localizedSource: String?,
)
