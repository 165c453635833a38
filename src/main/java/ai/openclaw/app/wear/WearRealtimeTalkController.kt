/*
 * Runs one watch's realtime Talk over the gateway relay. start closes any earlier session under
 * the lifecycle mutex, opens a new relay session, and records it as the active talk with no output
 * owner yet. The first accepted appendAudio binds that channel as owner and launches an output
 * loop over a fresh unbounded queue; onTalkEvent then feeds that queue with audio chunks or null
 * clear markers. State that both suspending and non-suspending paths touch (active, owner, queue,
 * state, error and the snapshot) changes only inside outputQueueLock, and stop or a new start
 * tears it down.
 */
package ai.openclaw.app.wear

import ai.openclaw.app.gateway.GatewayRequestNotEnqueued
import ai.openclaw.app.gateway.GatewayRequestRejected
import ai.openclaw.app.gateway.GatewaySession
import ai.openclaw.wear.shared.WearRealtimeAudioFrameType
import ai.openclaw.wear.shared.WearRealtimeTalkSnapshot
import android.os.SystemClock
import android.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

/**
 * Speaking is set when output audio is queued; Listening comes back only through
 * updateActiveStateIfCurrent. The snapshot exposes this state only as a boolean.
 */
enum class ActiveTalkState { Listening, Speaking }

/** Output audio held for the watch beyond this (30 s at 24 kHz) is dropped. */
private const val MAX_RETAINED_OUTPUT_BYTES = 24_000 * 2 * 30

/**
 * A watch's realtime Talk on the gateway's relay (`talk.session.*` on [session]): one at a time. The
 * microphone audio of the channel that owns the attempt goes to the relay session; the session's
 * output (`talk.event` audio, or clear) is queued and sent to that channel in frames, paced by the
 * estimated playback end.
 */
class WearRealtimeTalkController internal constructor(
  private val session: GatewaySession,
  private val scope: CoroutineScope,
  private val isAttemptCurrent: suspend (WearRealtimeAttemptOwner) -> Boolean,
  private val sendFrame: suspend (WearRealtimeAttemptOwner, WearRealtimeAudioFrameType, ByteArray) -> Unit,
) {
  /**
   * One relay session, bound to the watch node and attempt that started it.
   */
  private class ActiveTalk(
    val nodeId: String,
    val attemptId: String,
    val sessionKey: String,
    val sessionId: String,
    val attemptScopedAudio: Boolean,
  ) {
    /**
     * The channel that receives output. It stays null until the first accepted audio, and only
     * bindOutputLocked sets it.
     */
    var owner: WearRealtimeAttemptOwner? = null
    /**
     * Replaced on every owner change, so each owner's loop drains its own channel.
     */
    var queue: WearRealtimeOutputQueue? = null
    var state = ActiveTalkState.Listening
    var error: String? = null

    /**
     * With attemptScopedAudio false, any owner on the same node is accepted. For example, attempt
     * "b" may feed the Talk that attempt "a" started, and it takes over the output.
     */
    fun accepts(owner: WearRealtimeAttemptOwner) = owner.nodeId == nodeId && (!attemptScopedAudio || owner.attemptId == attemptId)
  }

  /**
   * A monitor rather than a Mutex, because onTalkEvent and fail are not suspend functions. Every
   * block it guards is short and never suspends.
   */
  internal val outputQueueLock = Any()
  /**
   * Serializes start and stop, which suspend on gateway requests. Audio and events do not take it.
   */
  private val lifecycle = Mutex()
  @Volatile private var active: ActiveTalk? = null
  /**
   * Set to 0 on close. schedulePlaybackIdle waits until this elapsedRealtime instant.
   */
  @Volatile internal var playbackEndsAtMillis = 0L
  @Volatile internal var playbackIdleJob: Job? = null
  private val _snapshot = MutableStateFlow<WearRealtimeTalkSnapshot?>(null)
  val snapshot: StateFlow<WearRealtimeTalkSnapshot?> = _snapshot.asStateFlow()

  /** Opens a relay session for the watch [nodeId]'s attempt, ending the one before; false when the gateway refused. */
  suspend fun start(nodeId: String, sessionKey: String, attemptId: String, language: String, attemptScopedAudio: Boolean): Boolean =
    lifecycle.withLock {
      // The earlier session is closed even when the create request below then fails, which leaves
      // no active talk.
      active?.let { closeLocked(it) }
      val params = buildJsonObject {
        put("sessionKey", JsonPrimitive(sessionKey))
        put("mode", JsonPrimitive("realtime"))
        put("transport", JsonPrimitive("gateway-relay"))
        put("brain", JsonPrimitive("agent-consult"))
        // When language is blank, the gateway receives no language field.
        if (language.isNotBlank()) put("language", JsonPrimitive(language))
      }
      // A reply that is not an object or has no sessionId string also ends in false.
      val sessionId =
        try {
          (Json.parseToJsonElement(session.request("talk.session.create", params.toString(), 15_000L)) as? JsonObject)?.string("sessionId")
        } catch (err: GatewayRequestRejected) {
          null
        } catch (err: GatewayRequestNotEnqueued) {
          null
        } ?: return@withLock false
      // There is no owner or queue yet, so output events arriving before the first audio are
      // dropped.
      val talk = ActiveTalk(nodeId, attemptId, sessionKey, sessionId, attemptScopedAudio)
      // The talk is published under the output lock, so enqueueOutput and fail never see a
      // half-set talk.
      synchronized(outputQueueLock) {
        active = talk
        publishLocked(talk)
      }
      true
    }

  /** Relays the watch's microphone audio; the channel that sends it receives the output from then on. */
  suspend fun appendAudio(owner: WearRealtimeAttemptOwner, payload: ByteArray) {
    val talk =
      synchronized(outputQueueLock) {
        // Audio from an owner the talk does not accept, or arriving with no talk, is dropped
        // silently.
        val talk = active?.takeIf { it.accepts(owner) } ?: return
        if (talk.owner != owner) bindOutputLocked(talk, owner)
        talk
      }
    val params = buildJsonObject {
      put("sessionId", JsonPrimitive(talk.sessionId))
      put("audioBase64", JsonPrimitive(Base64.encodeToString(payload, Base64.NO_WRAP)))
      put("timestamp", JsonPrimitive(SystemClock.elapsedRealtime()))
    }
    // The request runs outside the lock. If the talk closed or changed owner meanwhile, fail finds
    // no match and does nothing.
    try {
      session.request("talk.session.appendAudio", params.toString(), 8_000L)
    } catch (err: GatewayRequestRejected) {
      fail("Unable to send audio to the gateway", owner, talk.sessionId)
    } catch (err: GatewayRequestNotEnqueued) {
      fail("Unable to send audio to the gateway", owner, talk.sessionId)
    }
  }

  /** Ends [owner]'s attempt and its relay session, unless another attempt or channel holds the Talk now. */
  suspend fun stop(owner: WearRealtimeAttemptOwner) {
    lifecycle.withLock {
      val talk = active ?: return
      // If no owner is bound yet, `talk.owner ?: owner` lets any caller with the matching node and
      // attempt stop it.
      if (talk.nodeId != owner.nodeId || talk.attemptId != owner.attemptId || (talk.owner ?: owner) != owner) return
      closeLocked(talk)
    }
  }

  /** A relay event of the operator session (`talk.event`): output audio, or clearing it. */
  fun onTalkEvent(payloadJson: String?) {
    // Null, malformed or non-object payloads are ignored, as are event types other than audio and
    // clear.
    val payload = runCatching { Json.parseToJsonElement(payloadJson ?: return) as? JsonObject }.getOrNull() ?: return
    val sessionId = payload.string("sessionId") ?: return
    when (payload.string("type")) {
      "audio" -> enqueueOutput(sessionId, Base64.decode(payload.string("audioBase64") ?: return, Base64.DEFAULT))
      "clear" -> enqueueOutput(sessionId, null)
    }
  }

  private fun enqueueOutput(sessionId: String, audio: ByteArray?) {
    synchronized(outputQueueLock) {
      // Events for another session, or before an owner is bound, are dropped.
      val talk = active?.takeIf { it.sessionId == sessionId } ?: return
      val queue = talk.queue ?: return
      // The cap is 1,440,000 bytes. For example, with 1,430,000 retained, a 20,000-byte chunk
      // would make 1,450,000, so it is dropped. Clear markers bypass the cap.
      if (audio != null && queue.retainedAudioBytes + audio.size > MAX_RETAINED_OUTPUT_BYTES) return
      // trySend fails on a channel cancelled by fail or a rebind, so nothing is counted then.
      if (!queue.messages.trySend(audio).isSuccess) return
      if (audio != null) {
        queue.retainedAudioBytes += audio.size
        talk.state = ActiveTalkState.Speaking
        publishLocked(talk)
      }
    }
  }

  /**
   * The caller holds outputQueueLock. Cancelling the old channel discards the output still
   * buffered for the previous owner.
   */
  private fun bindOutputLocked(talk: ActiveTalk, owner: WearRealtimeAttemptOwner) {
    talk.queue?.messages?.cancel()
    val queue = WearRealtimeOutputQueue(Channel(Channel.UNLIMITED))
    talk.owner = owner
    talk.queue = queue
    scope.launch { runOutputLoop(queue.messages, owner, talk.sessionId, queue) }
  }

  /**
   * The caller holds the lifecycle mutex. State is cleared first, so events arriving during the
   * close request find no talk.
   */
  private suspend fun closeLocked(talk: ActiveTalk) {
    synchronized(outputQueueLock) {
      if (active === talk) active = null
      talk.queue?.messages?.cancel()
      playbackIdleJob?.cancel()
      playbackEndsAtMillis = 0L
      _snapshot.value = null
    }
    val params = buildJsonObject { put("sessionId", JsonPrimitive(talk.sessionId)) }
    // NonCancellable lets a cancelled caller still close the relay session; a failing close is
    // ignored.
    withContext(NonCancellable) { runCatching { session.request("talk.session.close", params.toString(), 8_000L) } }
  }

  /**
   * Reads the volatile active without the lock.
   */
  internal fun isCurrent(owner: WearRealtimeAttemptOwner, sessionId: String): Boolean =
    active?.let { it.sessionId == sessionId && it.owner == owner } == true

  /**
   * Also asks the injected isAttemptCurrent whether the attempt is still current.
   */
  internal suspend fun isCurrentOutput(owner: WearRealtimeAttemptOwner, sessionId: String): Boolean =
    isCurrent(owner, sessionId) && isAttemptCurrent(owner)

  internal suspend fun sendWatchFrame(owner: WearRealtimeAttemptOwner, type: WearRealtimeAudioFrameType, payload: ByteArray) =
    sendFrame(owner, type, payload)

  /** Records the failure and drops the output still queued, whose bytes are no longer retained. */
  internal fun fail(message: String, owner: WearRealtimeAttemptOwner, sessionId: String) {
    synchronized(outputQueueLock) {
      // Only the current session and owner can be failed. The error stays on the talk until a new
      // start replaces it.
      val talk = active?.takeIf { it.sessionId == sessionId && it.owner == owner } ?: return
      talk.queue?.let {
        it.messages.cancel()
        it.retainedAudioBytes = 0
      }
      talk.error = message
      publishLocked(talk)
    }
  }

  /** Back to listening once the audio sent so far has played. */
  internal fun schedulePlaybackIdle(owner: WearRealtimeAttemptOwner, sessionId: String) {
    // Only the latest scheduling survives, so exactly one return to Listening stays pending.
    playbackIdleJob?.cancel()
    playbackIdleJob =
      scope.launch {
        // For example, if playback ends at 10,500 and now is 10,000, this waits 500 ms. A past end
        // time, or 0 after close, waits nothing.
        delay((playbackEndsAtMillis - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
        updateActiveStateIfCurrent(owner, sessionId, ActiveTalkState.Listening)
      }
  }

  /**
   * Does nothing once the talk has closed or the session has a different owner.
   */
  internal fun updateActiveStateIfCurrent(owner: WearRealtimeAttemptOwner, sessionId: String, state: ActiveTalkState) {
    synchronized(outputQueueLock) {
      val talk = active?.takeIf { it.sessionId == sessionId && it.owner == owner } ?: return
      talk.state = state
      publishLocked(talk)
    }
  }

  /**
   * The caller holds outputQueueLock.
   */
  private fun publishLocked(talk: ActiveTalk) {
    _snapshot.value =
      WearRealtimeTalkSnapshot(talk.attemptId, talk.sessionKey, talk.sessionId, talk.state == ActiveTalkState.Speaking, talk.error)
  }

  /**
   * Yields null for a missing key, a non-primitive value or JSON null.
   */
  private fun JsonObject.string(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull
}
