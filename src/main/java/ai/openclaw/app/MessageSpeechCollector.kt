/*
 * Each emitted state suppresses voice wake for the MessageSpeech reason while that state is
 * active; a null or inactive state lifts that suppression.
 */
package ai.openclaw.app

import ai.openclaw.app.chat.MessageSpeechState
import ai.openclaw.app.voice.VoiceWakeSuppressionReason
import kotlinx.coroutines.flow.FlowCollector

internal class MessageSpeechCollector(
  private val runtime: NodeRuntime,
) : FlowCollector<MessageSpeechState?> {
  override suspend fun emit(value: MessageSpeechState?) {
    runtime.voiceWakeManager.setSuppressed(
      VoiceWakeSuppressionReason.MessageSpeech,
      value?.isActive() == true,
    )
  }
}
