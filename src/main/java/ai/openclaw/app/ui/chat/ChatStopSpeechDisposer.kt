/*
 * Compose effect cleanup that stops chat message speech on the view model when disposed.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.MainViewModel
import ai.openclaw.app.stopChatMessageSpeech

import androidx.compose.runtime.DisposableEffectResult

class ChatStopSpeechDisposer(
  private val viewModel: MainViewModel,
) : DisposableEffectResult {
  override fun dispose() {
    viewModel.stopChatMessageSpeech()
  }
}
