/*
 * No-argument callback that finishes the voice note recorder.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.chat.VoiceNoteRecorderController

internal class ChatVoiceNoteFinish(
  private val recorder: VoiceNoteRecorderController,
) : () -> Unit {
  override fun invoke() {
    recorder.finish()
  }
}
