/*
 * Sends every emitted speech state to the voice-wake suppression collector.
 */
package ai.openclaw.app

import ai.openclaw.app.chat.MessageSpeechController

internal suspend fun NodeRuntime.collectMessageSpeechState(controller: MessageSpeechController) {
  controller.state.collect(MessageSpeechCollector(this))
}
