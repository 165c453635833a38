/*
 * Resumes mic capture after TTS, without releasing any voice-reply speech suppression.
 */
package ai.openclaw.app

suspend fun NodeRuntime.resumeMicAfterTts() {
  micCapture.resumeAfterTts()
}
