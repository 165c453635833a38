/*
 * Result of ending or cancelling push-to-talk, sent as JSON; a null transcript is left out, and
 * status is a word such as idle, cancelled, empty, completed or busy.
 */
package ai.openclaw.app.voice

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal data class TalkPttStopPayload(
  val captureId: String,
  val transcript: String?,
  val status: String,
) {
  fun toJson(): String {
    return buildJsonObject {
      put("captureId", JsonPrimitive(captureId))
      if (transcript != null) {
        put("transcript", JsonPrimitive(transcript))
      }
      put("status", JsonPrimitive(status))
    }.toString()
  }
}
