/*
 * Acquires voice-reply speech suppression first, then pauses mic capture for TTS.
 */
package ai.openclaw.app

suspend fun NodeRuntime.pauseVoiceReplySpeaker() {
  acquireVoiceReplySpeechSuppression()
  micCapture.pauseForTts()
}
