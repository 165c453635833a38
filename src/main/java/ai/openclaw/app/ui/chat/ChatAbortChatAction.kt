/*
 * Wraps the view model's chat abort as a no-argument UI callback.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.MainViewModel
import ai.openclaw.app.abortChat

internal class ChatAbortChatAction(
  private val viewModel: MainViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.abortChat()
  }
}
