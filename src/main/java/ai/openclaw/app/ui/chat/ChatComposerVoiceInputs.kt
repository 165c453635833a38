/*
 * Builds the composer row for dictation and voice notes. It switches buttons by what is running:
 * stop and cancel while dictating, finish and cancel while recording, a notice while the recorder
 * prepares, and otherwise the two start buttons. The dictation and recorder controllers are
 * remembered per runtime and per context, and both are cancelled when the row leaves composition.
 * A saveable media checkpoint holds the authorization for a recording. When the recorder delivers
 * a finished note, attachVoiceNote redeems it against that checkpoint and appends the audio to the
 * owner holding the lease.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.MainViewModel
import ai.openclaw.app.chat.ChatComposerOwner
import ai.openclaw.app.chat.VoiceNoteRecorderController
import ai.openclaw.app.chat.VoiceNoteRecorderState
import ai.openclaw.app.chat.VoiceNoteRecording
import ai.openclaw.app.i18n.nativeStringResource
import ai.openclaw.app.ui.design.ClawTheme
import android.util.Base64
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

/** The composer's voice inputs: dictation into [owner]'s draft and voice notes attached to it. */
@Composable
internal fun ChatComposerVoiceInputs(viewModel: MainViewModel, owner: ChatComposerOwner) {
  // Without a runtime, nothing is rendered.
  val runtime = viewModel.nodeApp.runtime.collectAsState().value ?: return
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // A new runtime gets a new controller.
  val dictation = remember(runtime) { ChatDictationController(runtime) }
  // Saved with the checkpoint's Saver, so the lease survives recreation and a note that finishes
  // afterward can still find its owner.
  val checkpoint = rememberSaveable(saver = ChatComposerMediaCheckpoint.Saver) { ChatComposerMediaCheckpoint() }
  val recorder = remember(context) { VoiceNoteRecorderController(context) { attachVoiceNote(viewModel, checkpoint, it) } }
  // Leaving the composer lets go of the microphone.
  DisposableEffect(dictation, recorder) {
    onDispose {
      dictation.cancel()
      recorder.cancel()
    }
  }
  val dictating by dictation.isActive.collectAsState()
  val dictationFailure by dictation.failure.collectAsState()
  val recording by recorder.state.collectAsState()
  Row(verticalAlignment = Alignment.CenterVertically) {
    // Dictation is checked first, so its buttons win even if the recorder also reports a state.
    when {
      dictating -> {
        TextButton(onClick = dictation::stop) { Text(nativeStringResource("Stop Dictation")) }
        TextButton(onClick = dictation::cancel) { Text(nativeStringResource("Cancel dictation")) }
      }
      recording is VoiceNoteRecorderState.Recording -> {
        TextButton(onClick = ChatVoiceNoteFinish(recorder)) { Text(nativeStringResource("Finish voice note")) }
        TextButton(onClick = ChatVoiceNoteCancel(recorder)) { Text(nativeStringResource("Cancel voice note")) }
      }
      recording == VoiceNoteRecorderState.Preparing ->
        Text(nativeStringResource("Preparing voice note…"), color = ClawTheme.colors.textMuted, style = ClawTheme.type.caption)
      else -> {
        // The coroutine belongs to this composition's scope, so leaving the composer cancels it.
        TextButton(onClick = { scope.launch { chatDictationAppend(owner, dictation, viewModel, viewModel.chatComposerState) } }) {
          Text(nativeStringResource("Dictation"))
        }
        TextButton(onClick = {
          scope.launch { chatVoiceNoteStart(owner, viewModel.chatComposerState, viewModel, dictation, recorder, checkpoint) }
        }) {
          Text(nativeStringResource("Record voice note"))
        }
      }
    }
  }
  // A recorder failure message takes precedence; a dictation failure shows a fixed text rather
  // than its raw message.
  val failure =
    (recording as? VoiceNoteRecorderState.Failure)?.message
      ?: dictationFailure?.let { nativeStringResource("Dictation failed. Tap the microphone to try again.") }
  failure?.let { Text(it, color = ClawTheme.colors.warning, style = ClawTheme.type.caption) }
}

/** Attaches a finished voice note to the composer whose checkpoint holds its authorization; the acquisition ends. */
private fun attachVoiceNote(viewModel: MainViewModel, checkpoint: ChatComposerMediaCheckpoint, recording: VoiceNoteRecording) {
  // The lease is consumed and the acquisition released before reading, so both happen even when
  // the file cannot be read.
  val lease = checkpoint.consume(recording.authorizationId)
  viewModel.chatComposerState.cancelMediaAcquisition(recording.authorizationId)
  // A read failure becomes null, and the file is deleted either way.
  val bytes = runCatching { recording.file.readBytes() }.getOrNull()
  recording.file.delete()
  // A missing lease (already consumed or unknown) or an unreadable file drops the note.
  if (lease == null || bytes == null) return
  // Encoded without line breaks, and the authorization id doubles as the attachment id.
  val note = PendingAttachment(recording.authorizationId, "audio", recording.mimeType, recording.file.name, Base64.encodeToString(bytes, Base64.NO_WRAP))
  // The note is appended after whatever the lease's owner has already staged.
  viewModel.chatComposerState.setAttachments(lease.owner, viewModel.chatComposerState.attachments(lease.owner) + note)
}
