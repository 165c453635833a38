/*
 * Reads chat messages aloud, one at a time. toggle stops any current read and, for a new message,
 * publishes Preparing and launches read. read asks the gateway's talk.speak for base64 audio,
 * writes it to a file in cacheDir, publishes Speaking, plays it on the main thread with
 * MediaPlayer and then deletes the file. The Job held in reading acts as the token: only the job
 * still stored there may set Speaking or clear the state. That way a stopped or replaced read
 * cannot overwrite the state of the read that followed it.
 */
package ai.openclaw.app.chat

import ai.openclaw.app.gateway.GatewaySession
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** A chat message being read aloud, and how far. */
data class MessageSpeechState(
  val messageId: String,
  val phase: Phase,
) {
  enum class Phase { Preparing, Speaking, Finished }

  /**
   * True while Preparing or Speaking.
   */
  fun isActive(): Boolean = phase != Phase.Finished
}

/**
 * The read-aloud of chat messages: which message is being spoken, if any. A message's audio comes
 * from the gateway's voice (`talk.speak` through [request]) and plays here; [onError] hears why a
 * read failed.
 */
class MessageSpeechController(
  private val scope: CoroutineScope,
  private val cacheDir: File,
  private val request: suspend (method: String, params: String, timeoutMs: Long) -> GatewaySession.RpcResult,
  private val onError: (String) -> Unit,
) {
  /**
   * Null means no message is being read.
   */
  private val _state = MutableStateFlow<MessageSpeechState?>(null)
  val state: StateFlow<MessageSpeechState?> = _state.asStateFlow()
  private var reading: Job? = null

  /** Reads [text] of message [messageId] aloud; for the message being read, stops it instead. */
  @Synchronized
  fun toggle(messageId: String, text: String) {
    // Worked out before stop, because stop clears the state this compares against.
    val again = _state.value?.messageId == messageId
    stop()
    if (again) return
    _state.value = MessageSpeechState(messageId, MessageSpeechState.Phase.Preparing)
    reading = scope.launch { read(messageId, text) }
  }

  @Synchronized
  fun stop() {
    // cancel does not wait. The old read's finally block then finds reading no longer matches its
    // job and leaves the state alone.
    reading?.cancel()
    reading = null
    _state.value = null
  }

  private suspend fun read(messageId: String, text: String) {
    // Captured so later checks compare job identity with reading.
    val job = currentCoroutineContext()[Job]
    try {
      val params = buildJsonObject { put("text", JsonPrimitive(text)) }
      val result = request("talk.speak", params.toString(), 30_000L)
      // A reply that is not ok, or has no payload, throws with the gateway's error message or
      // "talk.speak failed". The catch below passes that message to onError.
      val reply = result.payloadJson?.takeIf { result.ok }?.let { Json.parseToJsonElement(it).jsonObject }
        ?: error(result.error?.message ?: "talk.speak failed")
      fun field(name: String) = (reply[name] as? JsonPrimitive)?.contentOrNull
      val audio = Base64.decode(field("audioBase64") ?: error("talk.speak returned no audio"), Base64.DEFAULT)
      // With no fileExtension field, message m1 is written to message-speech-m1.mp3.
      val file = File(cacheDir, "message-speech-$messageId.${field("fileExtension") ?: "mp3"}").apply { writeBytes(audio) }
      try {
        synchronized(this) { if (reading == job) _state.value = MessageSpeechState(messageId, MessageSpeechState.Phase.Speaking) }
        withContext(Dispatchers.Main) { play(file) }
      } finally {
        // The file is deleted whether playback ends, fails or is cancelled.
        file.delete()
      }
    } catch (err: CancellationException) {
      // Cancellation is rethrown so that stop and toggle never trigger onError.
      throw err
    } catch (err: Exception) {
      onError(err.message ?: err::class.java.simpleName)
    } finally {
      synchronized(this) {
        // After a toggle to another message, reading holds the new job, so the old read leaves the
        // new Preparing state in place.
        if (reading == job) {
          reading = null
          _state.value = null
        }
      }
    }
  }

  private suspend fun play(file: File) =
    suspendCancellableCoroutine { cont ->
      val player = MediaPlayer()
      // Called on completion or error. It releases the player and resumes only if the continuation
      // is still active.
      fun done() {
        player.release()
        if (cont.isActive) cont.resume(Unit)
      }
      player.setOnCompletionListener { done() }
      // Returning true marks the error as handled, so the completion listener is not also invoked.
      player.setOnErrorListener { _, _, _ -> done(); true }
      // On cancellation the player is released through a post to the main looper.
      cont.invokeOnCancellation { Handler(Looper.getMainLooper()).post { player.release() } }
      try {
        player.setDataSource(file.path)
        player.prepare()
        player.start()
      } catch (err: Exception) {
        // A failure before playback starts releases the player and rethrows, and read's catch then
        // reports it.
        player.release()
        throw err
      }
    }
}
