package ai.openclaw.app.ui.chat

import ai.openclaw.app.MainViewModel

/**
 * Callback that forwards each call to abortChat on the captured view model.
 */
private class ChatAbortChatAction(
  private val receiver: MainViewModel,
) : () -> Unit {
  override fun invoke() {
    receiver.abortChat()
  }
}
