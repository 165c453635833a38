/*
 * Runs dictation through a gateway session. start opens a transcription session, starts microphone
 * capture, and relays each captured frame as appendAudio from a coroutine on the runtime's scope,
 * then suspends on a CompletableDeferred. stop and cancel complete that deferred with true or
 * false. start then closes capture, waits for the relay to drain, closes the session, and returns
 * the trimmed transcript only when the result is kept. isActive and failure are the flows the UI
 * collects.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.NodeRuntime
import ai.openclaw.app.openTranscriptionSession
import ai.openclaw.app.voice.RealtimeAudioCapture
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

/**
 * Dictation into the composer: the microphone relayed to a transcription-only Talk session of the
 * connected gateway. [start] returns the transcript once [stop] is called, or null when the
 * dictation was cancelled or failed.
 */
class ChatDictationController(private val runtime: NodeRuntime) {
  private val _isActive = MutableStateFlow(false)
  val isActive: StateFlow<Boolean> = _isActive.asStateFlow()

  private val _failure = MutableStateFlow<String?>(null)
  val failure: StateFlow<String?> = _failure.asStateFlow()

  /**
   * Deferred of the start now running, or null; only the start that set it may clear it.
   */
  private var finished: CompletableDeferred<Boolean>? = null

  suspend fun start(): String? {
    // A new start cancels any earlier dictation, whose start then returns null.
    cancel()
    val done = CompletableDeferred<Boolean>()
    finished = done
    _isActive.value = true
    _failure.value = null
    try {
      val session = runtime.openTranscriptionSession()
      val capture = RealtimeAudioCapture(runtime.scope, runtime.appContext)
      val relay =
        runtime.scope.launch {
          for (frame in capture.frames) {
            val params =
              buildJsonObject {
                put("sessionId", JsonPrimitive(session.sessionId))
                put("audioBase64", JsonPrimitive(Base64.encodeToString(frame, Base64.NO_WRAP)))
                put("timestamp", JsonPrimitive(SystemClock.elapsedRealtime()))
              }
            // Frames are sent one at a time, each awaited with its own timeout, so they go out in
            // capture order.
            runtime.operatorSession.requestForEndpoint(session.endpointStableId, "talk.session.appendAudio", params.toString(), 8_000L)
          }
        }
      val keep =
        try {
          // Suspends until stop or cancel; if the caller is cancelled instead, the finally still
          // closes capture.
          done.await()
        } finally {
          capture.close()
          // Joining under NonCancellable lets the relay drain even when the caller has been
          // cancelled.
          withContext(NonCancellable) { relay.join() }
        }
      val closeParams = buildJsonObject { put("sessionId", JsonPrimitive(session.sessionId)) }
      val reply =
        withContext(NonCancellable) {
          // The session is closed even when the dictation was cancelled.
          runtime.operatorSession.requestForEndpoint(session.endpointStableId, "talk.session.close", closeParams.toString(), 15_000L)
        }
      // On cancel, the close request is still sent but its reply is ignored.
      if (!keep) return null
      // A reply that is not an object, or has no string transcript, yields null; a blank
      // transcript also becomes null below.
      val transcript = ((Json.parseToJsonElement(reply) as? JsonObject)?.get("transcript") as? JsonPrimitive)?.contentOrNull
      return transcript?.trim()?.takeIf { it.isNotEmpty() }
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      Log.w("ChatDictation", "dictation failed: ${error.message}")
      // Falls back to the exception's class name when it has no message.
      _failure.value = error.message ?: error::class.java.simpleName
      return null
    } finally {
      // Identity check, because a newer start may already have replaced the deferred.
      if (finished === done) finished = null
      _isActive.value = false
    }
  }

  /** Ends the dictation; [start] returns its transcript. */
  fun stop() {
    finished?.complete(true)
  }

  /** Ends the dictation, dropping what was said. */
  fun cancel() {
    finished?.complete(false)
  }
}
