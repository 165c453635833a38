/*
 * Ends push-to-talk through talk mode and returns the resulting stop payload.
 */
package ai.openclaw.app

import ai.openclaw.app.voice.TalkPttStopPayload

internal suspend fun NodeRuntime.handlePttStop(): TalkPttStopPayload {
  return talkMode.endPushToTalk()
}
