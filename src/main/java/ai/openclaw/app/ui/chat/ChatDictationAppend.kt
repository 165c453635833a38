package ai.openclaw.app.ui.chat

import ai.openclaw.app.MainViewModel
import ai.openclaw.app.chat.ChatComposerOwner

internal suspend fun chatDictationAppend(
  composerOwner: ChatComposerOwner,
  dictationController: ChatDictationController,
  viewModel: MainViewModel,
  inputDrafts: ChatComposerTextDraftStore,
) {
  // A null transcript ends here and leaves the draft untouched.
  val transcript = dictationController.start() ?: return
  // If the owner changed while dictating, the transcript is dropped.
  if (!viewModel.isCurrentChatComposerOwner(composerOwner)) return
  inputDrafts.set(
    composerOwner,
    inputDrafts.get(composerOwner).appendChatDictationTranscript(transcript),
  )
}
