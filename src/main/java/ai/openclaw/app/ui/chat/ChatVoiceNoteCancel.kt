/*
 * No-argument callback that cancels the voice note recorder.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.chat.VoiceNoteRecorderController

internal class ChatVoiceNoteCancel(
  private val recorder: VoiceNoteRecorderController,
) : () -> Unit {
  override fun invoke() {
    recorder.cancel()
  }
}
