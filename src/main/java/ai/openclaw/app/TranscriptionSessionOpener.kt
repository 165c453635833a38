/*
 * Sends the create request to the connected endpoint and pairs the parsed session id with that
 * endpoint's stable id.
 */
package ai.openclaw.app

import ai.openclaw.app.voice.GatewayTranscriptionSession
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Creates a transcription-only Talk relay session on the current live connection. */
suspend fun NodeRuntime.openTranscriptionSession(): GatewayTranscriptionSession {
  val scope = connectedEndpoint ?: error("not connected")
  // A missing endpoint and an endpoint without a stable id fail with the same not-connected error.
  val endpointStableId = scope.stableId ?: error("not connected")
  val params =
    buildJsonObject {
      put("mode", JsonPrimitive("transcription"))
      put("transport", JsonPrimitive("gateway-relay"))
      put("brain", JsonPrimitive("none"))
    }
  // The request targets the captured endpoint id and times out after 15 seconds.
  val response =
    operatorSession.requestForEndpoint(
      endpointStableId,
      "talk.session.create",
      params.toString(),
      15_000L,
    )
  return GatewayTranscriptionSession(
    parseTalkSessionId(response),
    endpointStableId,
  )
}
