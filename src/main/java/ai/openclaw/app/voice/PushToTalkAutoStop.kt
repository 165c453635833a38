/*
 * Waits the given delay, then ends the capture if auto-stop is still enabled.
 */
package ai.openclaw.app.voice

import kotlinx.coroutines.delay

internal suspend fun TalkModeManager.autoStopPushToTalk(
  autoStopAfterMs: Long,
  captureId: String,
) {
  delay(autoStopAfterMs)
  if (pttAutoStopEnabled) {
    endPushToTalk(captureId = captureId)
  }
}
