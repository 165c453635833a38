/*
 * Compose effect cleanup that disposes each picker session in list order.
 */
package ai.openclaw.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult

class ChatPickerSessionsDisposer(
  private val pickers: List<ChatModelPickerSessionOwner>,
) : DisposableEffectResult {
  override fun dispose() {
    for (picker in pickers) {
      picker.dispose()
    }
  }
}
