/*
 * Builds the talk.session.create request for a gateway-relayed realtime session and sends it over
 * the lease, returning the gateway's response string. Voice-selection capability, a pending voice
 * change and a language are added only when supplied. At enqueue time, under
 * realtimeCapturePauseLock, the request is abandoned if talk mode was stopped, restarted or
 * disabled, or if its gateway connection was replaced.
 */
package ai.openclaw.app.voice

import ai.openclaw.app.gateway.GatewaySession
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal suspend fun TalkModeManager.createRealtimeSession(
  lease: GatewaySession.RequestLease,
  sessionKey: String,
  supportsVoiceSelection: Boolean,
  change: TalkModeManager.RealtimeVoiceChange?,
  generation: Long,
  transportGeneration: Long,
  requestedLanguage: String?,
): String {
  val params =
    buildJsonObject {
      put("sessionKey", JsonPrimitive(sessionKey))
      put("mode", JsonPrimitive("realtime"))
      put("transport", JsonPrimitive("gateway-relay"))
      put("brain", JsonPrimitive("agent-consult"))
      if (supportsVoiceSelection) {
        put("capabilities", JsonArray(listOf(JsonPrimitive("voice-selection"))))
      }
      change?.let {
        put("voiceChangeId", JsonPrimitive(it.id))
        put("voice", JsonPrimitive(it.voice))
      }
      requestedLanguage?.let {
        put("language", JsonPrimitive(it))
      }
    }
  return lease.request(
    method = "talk.session.create",
    paramsJson = params.toString(),
    timeoutMs = 15_000,
    onEnqueued = { enqueue ->
      synchronized(realtimeCapturePauseLock) {
        // Comparing the captured generations with the current counters detects a stop/start or
        // reconnect that happened while the request waited to be sent.
        if (
          generation != startGeneration.get() ||
          transportGeneration != gatewayGeneration.get() ||
          !_isEnabled.value ||
          stopRequested
        ) {
          throw CancellationException("realtime talk stopped while connecting")
        }
        // A pending voice change goes through assertVoiceChangeCurrent before the request is
        // enqueued.
        change?.let(::assertVoiceChangeCurrent)
        enqueue()
      }
    },
  )
}
