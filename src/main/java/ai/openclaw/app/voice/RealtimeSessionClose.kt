/*
 * Asks the gateway, over the given lease, to close one realtime talk session. Any failure,
 * including cancellation, is wrapped in the returned Result.
 */
package ai.openclaw.app.voice

import ai.openclaw.app.gateway.GatewaySession
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal suspend fun closeRealtimeRelay(
  lease: GatewaySession.RequestLease,
  sessionId: String,
): Result<String> =
  runCatching {
    val params =
      buildJsonObject {
        put("sessionId", JsonPrimitive(sessionId))
      }
    lease.request(
      method = "talk.session.close",
      paramsJson = params.toString(),
    )
  }
