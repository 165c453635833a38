/*
 * Starts push-to-talk under the epoch check and records ownership of the returned capture id.
 */
package ai.openclaw.app

import ai.openclaw.app.voice.TalkPttStartPayload

internal suspend fun NodeRuntime.startTalkPttPayload(
  lifecycleEpoch: Long,
  commandEpoch: Long,
  ownershipEpoch: Long,
): TalkPttStartPayload {
  val started =
    talkMode.beginPushToTalk(true, isCommandCurrent = {
      isTalkPttCommandCurrent(lifecycleEpoch, commandEpoch, ownershipEpoch)
    })
  // Unlike the one-shot start, there is no busy branch here.
  recordTalkPttOwnership(started.captureId, ownershipEpoch)
  return started
}
