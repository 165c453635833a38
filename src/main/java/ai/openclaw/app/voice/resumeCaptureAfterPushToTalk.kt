/*
 * Resumes realtime capture after the push-to-talk capture with this captureId by delegating.
 */
package ai.openclaw.app.voice

fun TalkModeManager.resumeCaptureAfterPushToTalk(captureId: String) {
  resumeRealtimeCaptureAfterPushToTalk(captureId)
}
