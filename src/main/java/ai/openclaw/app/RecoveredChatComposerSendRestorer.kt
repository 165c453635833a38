package ai.openclaw.app

import ai.openclaw.app.ui.chat.PendingChatComposerSend
import kotlinx.coroutines.CancellationException

internal class RecoveredChatComposerSendRestorer(
  private val recoveredChatComposerSends: List<PendingChatComposerSend>,
  private val model: MainViewModel,
) {
  // Sends whose admission state cannot be determined are left unresolved.
  suspend fun restore() {
    // If the runtime cannot be created, every recovered send stays unresolved.
    // A cancellation is rethrown, so a cancelled restore stops instead of going on.
    val runtime = runCatching { model.ensureRuntime() }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: return
    // A failed admission lookup skips only that send; the others are still checked.
    recoveredChatComposerSends.forEach { send ->
      runCatching { runtime.chat.wasOutboxCommandAdmitted(send.commandId) }
        .onFailure { if (it is CancellationException) throw it }
        .getOrNull()
        ?.let { admitted ->
          model.chatComposerState.resolveRecoveredSend(
            commandId = send.commandId,
            owner = send.owner,
            admitted = admitted,
          )
        }
    }
  }
}
