/*
 * Reports a voice change to the gateway as failed because the Android call stopped, sending the
 * change id and a fixed error. runCatching swallows any failure of the request.
 */
package ai.openclaw.app.voice

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal suspend fun TalkModeManager.cancelRealtimeVoiceChange(change: TalkModeManager.RealtimeVoiceChange) {
  runCatching {
    val params = buildJsonObject {
      put("changeId", JsonPrimitive(change.id))
      val replacementSessionId = change.replacementSessionId
      // The voice session id is sent only when the change has a replacement session.
      if (replacementSessionId != null) put("voiceSessionId", JsonPrimitive(replacementSessionId))
      put("outcome", JsonPrimitive("failed"))
      put("error", JsonPrimitive("Android voice call stopped before the voice change completed"))
    }
    change.lease.request("talk.voice.complete", params.toString(), 5000L)
  }
}
