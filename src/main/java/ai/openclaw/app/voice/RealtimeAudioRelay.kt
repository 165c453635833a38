/*
 * Drains captured audio frames and relays each one to the gateway as a base64
 * talk.session.appendAudio request for a single realtime session. A frame is dropped without error
 * when the session id or input generation has moved on; this is checked before encoding and again
 * under realtimeCapturePauseLock at enqueue time. Any other send failure is reported through
 * failRealtimeRelay.
 */
package ai.openclaw.app.voice

import ai.openclaw.app.gateway.GatewaySession
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal suspend fun TalkModeManager.appendRealtimeAudio(
  audioFrames: Channel<ByteArray>,
  sessionId: String,
  inputGeneration: Long,
  lease: GatewaySession.RequestLease?,
) {
  for (frame in audioFrames) {
    if (
      realtimeSessionId != sessionId ||
      audioInputGeneration.get() != inputGeneration
    ) {
      // Stale frames are skipped rather than ending the loop, so the channel keeps draining until
      // it is closed.
      continue
    }
    val audioBase64 = Base64.encodeToString(frame, Base64.NO_WRAP)
    val params =
      buildJsonObject {
        put("sessionId", JsonPrimitive(sessionId))
        put("audioBase64", JsonPrimitive(audioBase64))
        put("timestamp", JsonPrimitive(SystemClock.elapsedRealtime()))
      }
    try {
      session.sendRequestFrameForEndpoint(
        endpointStableId = lease?.endpointStableId,
        method = "talk.session.appendAudio",
        paramsJson = params.toString(),
        timeoutMs = 8_000,
        onEnqueued = { enqueue ->
          synchronized(realtimeCapturePauseLock) {
            // This is checked again under the lock because the session, generation or pause state
            // can change between the first check and the actual enqueue.
            if (
              realtimeSessionId != sessionId ||
              audioInputGeneration.get() != inputGeneration ||
              !shouldAppendRealtimeCapturedFrame(frame.size)
            ) {
              // The catch below treats this as a silent drop, unless the coroutine itself was
              // cancelled.
              throw CancellationException("realtime audio frame superseded")
            }
            if (
              lease == null ||
              !lease.isCurrent()
            ) {
              // A missing or outdated lease would send the frame over a different connection, so
              // this is reported as a relay failure.
              throw IllegalStateException("realtime audio connection changed")
            }
            enqueue()
          }
        },
        onFailed = { error ->
          Log.w("TalkMode", "realtime appendAudio failed: ${error.message}")
          failRealtimeRelay(sessionId, error.message, inputGeneration = inputGeneration)
        },
      )
    } catch (err: CancellationException) {
      // This rethrows only when the coroutine is no longer active; a superseded frame just moves
      // on to the next one.
      currentCoroutineContext().ensureActive()
    } catch (err: Throwable) {
      Log.w("TalkMode", "realtime appendAudio failed: ${err.message ?: err::class.simpleName}")
      failRealtimeRelay(
        sessionId,
        err.message ?: err::class.simpleName ?: "request failed",
        inputGeneration = inputGeneration,
      )
    }
  }
}
