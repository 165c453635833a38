/*
 * Reverses pauseVoiceReplySpeaker; the finally releases speech suppression even if resuming the
 * mic throws.
 */
package ai.openclaw.app

suspend fun NodeRuntime.resumeVoiceReplySpeaker() {
  try {
    micCapture.resumeAfterTts()
  } finally {
    releaseVoiceReplySpeechSuppression()
  }
}
