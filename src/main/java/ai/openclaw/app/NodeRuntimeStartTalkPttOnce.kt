/*
 * Starts one-shot push-to-talk, recording ownership on success or cleaning up when busy.
 */
package ai.openclaw.app

import ai.openclaw.app.voice.TalkPttOnceStart

internal suspend fun NodeRuntime.startTalkPttOnce(
  lifecycleEpoch: Long,
  commandEpoch: Long,
  ownershipEpoch: Long,
): TalkPttOnceStart {
  // Talk mode can call this lambda to check that all three epochs are still current.
  val started =
    talkMode.beginPushToTalkOnce(isCommandCurrent = {
      isTalkPttCommandCurrent(lifecycleEpoch, commandEpoch, ownershipEpoch)
    })
  when (started) {
    is TalkPttOnceStart.Busy -> cleanupFailedTalkCapture(ownershipEpoch)
    is TalkPttOnceStart.Started -> recordTalkPttOwnership(started.captureId, ownershipEpoch)
  }
  return started
}
