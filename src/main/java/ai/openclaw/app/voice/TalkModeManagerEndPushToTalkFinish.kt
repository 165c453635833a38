/*
 * Resumes realtime capture for a push-to-talk capture id, then returns the Boolean from clearing
 * its finishing state.
 */
package ai.openclaw.app.voice

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job

internal suspend fun TalkModeManager.endPushToTalkFinish(
  captureId: String,
  finishingJob: Ref.ObjectRef<Job?>,
): Boolean {
  resumeRealtimeCaptureAfterPushToTalk(captureId)
  return clearFinishingPushToTalk(captureId, finishingJob.element)
}
