package ai.openclaw.app.ui.chat

import ai.openclaw.app.MainViewModel
import ai.openclaw.app.isCurrentChatComposerOwner
import ai.openclaw.app.chat.ChatComposerOwner

internal suspend fun chatDictationAppend(
  composerOwner: ChatComposerOwner,
  dictationController: ChatDictationController,
  viewModel: MainViewModel,
  inputDrafts: ChatComposerStateStore,
) {
  // A null transcript ends here and leaves the draft untouched.
  val transcript = dictationController.start() ?: return
  // If the owner changed while dictating, the transcript is dropped.
  if (!viewModel.isCurrentChatComposerOwner(composerOwner)) return
  inputDrafts.setDraft(
    composerOwner,
    inputDrafts.draft(composerOwner).appendChatDictationTranscript(transcript),
  )
}

/** This draft with [transcript] after it, a space between them unless the draft is empty or ends in whitespace. */
internal fun String.appendChatDictationTranscript(transcript: String): String =
  if (isEmpty() || last().isWhitespace()) this + transcript else "$this $transcript"

