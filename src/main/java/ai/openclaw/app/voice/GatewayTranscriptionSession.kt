package ai.openclaw.app.voice

/** A transcription-only Talk relay session, pinned to the gateway endpoint it was opened on. */
data class GatewayTranscriptionSession(
  val sessionId: String,
  val endpointStableId: String,
)
