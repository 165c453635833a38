/*
 * Wake recognizer that always reports available and signals Ready at once on start, with stop
 * doing nothing.
 */
package ai.openclaw.app.voice

class PreviewVoiceWakeRecognizer : VoiceWakeRecognizer {
  override val isAvailable: Boolean = true

  override fun start(operationId: Long, onEvent: (VoiceWakeRecognitionEvent) -> Unit) {
    onEvent(VoiceWakeRecognitionEvent.Ready)
  }

  override fun stop(operationId: Long) {}
}
