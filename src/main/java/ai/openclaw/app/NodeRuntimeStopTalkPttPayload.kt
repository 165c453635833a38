/*
 * Runs a caller-supplied stop while holding the voice capture preparation mutex, then finishes
 * that capture if idle.
 */
package ai.openclaw.app

import ai.openclaw.app.voice.TalkPttStopPayload
import kotlinx.coroutines.sync.withLock

internal suspend fun NodeRuntime.stopTalkPttPayload(
  stopCapture: suspend () -> TalkPttStopPayload,
): TalkPttStopPayload {
  return voiceCapturePreparationMutex.withLock {
    val payload = stopCapture()
    finishTalkCaptureIfIdleLocked(payload.captureId)
    payload
  }
}
