/*
 * Sends a mark acknowledgement to the gateway for a realtime playout session, but only while that
 * session is still current and active. Errors other than cancellation are logged and dropped.
 */
package ai.openclaw.app.voice

import ai.openclaw.app.gateway.GatewaySession

import android.util.Log

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

import kotlin.jvm.internal.Ref

internal suspend fun TalkModeManager.acknowledgeRealtimeMark(
  owner: Ref.ObjectRef<RealtimePlayout.Session>,
  lease: GatewaySession.RequestLease,
  sessionId: String,
  generation: Long,
  markName: String,
) {
  runCatching {
    // Because runCatching is inline, this return leaves the whole function, so a stale session
    // sends nothing and logs nothing.
    if (!isRealtimePlayoutSessionCurrent(owner, sessionId, generation) || !owner.element.active) return
    val params = buildJsonObject {
      put("sessionId", JsonPrimitive(sessionId))
      put("markName", JsonPrimitive(markName))
    }
    lease.request("talk.session.acknowledgeMark", params.toString(), 8000L) { dispatch ->
      // Only enqueue the request while this playout session is still the current, active one.
      synchronized(realtimeCapturePauseLock) {
        if (!isRealtimePlayoutSessionCurrent(owner, sessionId, generation) || !owner.element.active) {
          // This throw happens before dispatch, so the request is never sent. If it reaches
          // onFailure, it is rethrown rather than logged.
          throw CancellationException("realtime session replaced")
        }
        dispatch()
      }
    }
  }.onFailure { throwable ->
    if (throwable is CancellationException) throw throwable
    // All other failures are logged only at debug level. When there is no message, the exception's
    // class name is logged instead.
    Log.d("TalkMode", "realtime mark acknowledgement ignored: ${throwable.message ?: throwable::class.simpleName}")
  }
}
