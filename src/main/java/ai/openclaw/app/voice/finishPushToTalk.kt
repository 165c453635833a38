/*
 * Finalizes a push-to-talk transcript, then finishes that capture even when finalizing throws or
 * is cancelled.
 */
package ai.openclaw.app.voice

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun TalkModeManager.finishPushToTalk(
  transcript: String,
  captureId: String,
  finishingJob: Ref.ObjectRef<Job?>,
) {
  try {
    finalizeTranscript(transcript)
  } finally {
    // NonCancellable lets this cleanup suspend after cancellation, and Main runs it on the main
    // thread.
    withContext(NonCancellable + Dispatchers.Main) {
      finishPushToTalkCapture(captureId, finishingJob)
    }
  }
}
