/*
 * Reply to starting push-to-talk: JSON holding only the capture id.
 */
package ai.openclaw.app.voice

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal data class TalkPttStartPayload(val captureId: String) {
  fun toJson(): String = buildJsonObject { put("captureId", JsonPrimitive(captureId)) }.toString()
}
