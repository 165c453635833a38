package ai.openclaw.app

/**
 * Pausing is delegated entirely to micCapture.
 */
internal suspend fun NodeRuntime.pauseMicCaptureForTts() {
  // Pause microphone capture while TTS is spoken.
  micCapture.pauseForTts()
}
