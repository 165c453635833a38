package ai.openclaw.app.ui.chat

import ai.openclaw.app.MainViewModel
import ai.openclaw.app.isCurrentChatComposerOwner
import ai.openclaw.app.chat.ChatComposerOwner
import ai.openclaw.app.chat.VoiceNoteRecorderController

internal suspend fun chatVoiceNoteStart(
  composerOwner: ChatComposerOwner,
  composerState: ChatComposerStateStore,
  viewModel: MainViewModel,
  dictationController: ChatDictationController,
  voiceNoteRecorder: VoiceNoteRecorderController,
  voiceNoteCommitCheckpoint: ChatComposerMediaCheckpoint,
) {
  // A null id means no acquisition was granted, so nothing is started and nothing needs releasing.
  val mediaAuthorizationId = composerState.beginMediaAcquisition(composerOwner) ?: return
  if (!viewModel.isCurrentChatComposerOwner(composerOwner)) {
    // Release the acquisition just granted, so it does not stay active for an owner that is no
    // longer current.
    composerState.cancelMediaAcquisition(mediaAuthorizationId)
    return
  }
  // Dictation stops before recording starts so the two never run together.
  dictationController.cancel()
  val started =
    voiceNoteRecorder.start(
      authorizationId = mediaAuthorizationId,
      onCancelled = {
        voiceNoteCommitCheckpoint.consume(mediaAuthorizationId)
        composerState.cancelMediaAcquisition(mediaAuthorizationId)
      },
    )
  if (started) {
    // The owner or the acquisition may have changed while the recorder was starting.
    if (viewModel.isCurrentChatComposerOwner(composerOwner) &&
      composerState.isMediaAcquisitionActive(mediaAuthorizationId)
    ) {
      // The same id serves as request id and authorization, so the recorder's onCancelled consumes
      // this exact checkpoint.
      voiceNoteCommitCheckpoint.begin(
        owner = composerOwner,
        requestId = mediaAuthorizationId,
        mediaAuthorizationId = mediaAuthorizationId,
      )
    } else {
      // Stops a started recording that now has no checkpoint.
      voiceNoteRecorder.cancel()
    }
  }
}
