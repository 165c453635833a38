/*
 * Runs Talk mode over a gateway session: a realtime voice relay, push-to-talk captures and spoken
 * chat replies. setEnabled(true) waits for the previous relay to be released, then creates a
 * realtime session (retrying once without a language if the gateway rejects it) and opens the
 * microphone, playout and agent session under realtimeCapturePauseLock; stopRealtimeRelay clears
 * those fields at once and closes them in the background, chaining each release after the one
 * before. The counters startGeneration and audioInputGeneration let late coroutine results see
 * that Talk was stopped, restarted or changed meanwhile. A push-to-talk capture pauses the
 * realtime microphone frames while it runs, and its transcript goes to the chat. Run ids in
 * spokenRuns and earlyReplies decide which final chat replies are spoken through talk.speak and a
 * MediaPlayer, and playbackToken drops playback that has gone stale.
 */
package ai.openclaw.app.voice

import ai.openclaw.app.gateway.GatewayRequestRejected
import ai.openclaw.app.gateway.GatewaySession
import ai.openclaw.app.gateway.TalkSessionCancelOutputResult
import ai.openclaw.app.i18n.NativeText
import ai.openclaw.app.i18n.nativeText
import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

// Retries without a language when the gateway rejects the language parameter.
internal suspend fun requestPhoneRealtimeSessionWithLanguageFallback(
  language: String?,
  request: suspend (String?) -> String,
): String {
  // The first attempt uses the given language; only GatewayRequestRejected is caught, so any other
  // error reaches the caller unchanged.
  return try {
    request(language)
  } catch (err: GatewayRequestRejected) {
    // Retries once, and only when a language was asked for and the error matches; for example "de"
    // rejected with INVALID_REQUEST and "Invalid talk.session.create params" leads to
    // request(null). A failure of the retry propagates as is, and any other rejection is rethrown.
    if (language != null && err.gatewayError.isUnsupportedSessionLanguageParam()) {
      return request(null)
    }
    throw err
  }
}

/**
 * Checks a talk.session.cancelOutput reply and throws IllegalStateException (via check) if the
 * reply was not accepted, has an unknown status or belongs to another turn.
 */
internal fun requireAcceptedRealtimeOutputCancellation(
  response: String,
  turnId: String?,
): TalkSessionCancelOutputResult {
  // ignoreUnknownKeys lets extra fields in the reply pass decoding instead of failing it.
  val result = Json { ignoreUnknownKeys = true }.decodeFromString<TalkSessionCancelOutputResult>(response)
  check(result.ok) { "talk.session.cancelOutput was not accepted" }
  // A reply with no status passes; a present status must be one of the three listed values.
  result.status?.let { status ->
    check(status == "applied" || status == "idle" || status == "stale") {
      "unknown talk.session.cancelOutput status"
    }
  }
  // Fails only when both ids are known and differ: asking for "t1" and getting "t2" throws, while
  // a reply without a turnId passes.
  check(turnId == null || result.turnId == null || result.turnId == turnId) {
    "talk.session.cancelOutput turnId did not match"
  }
  return result
}

/**
 * Lowercasing with Locale.ROOT makes the message match the same way whatever the device's locale
 * is.
 */
private fun GatewaySession.ErrorShape.isUnsupportedSessionLanguageParam(): Boolean {
  return code == "INVALID_REQUEST" &&
    message.lowercase(Locale.ROOT).contains("invalid talk.session.create params")
}

/**
 * Talk mode: a realtime voice call with the agent through the gateway's relay (the phone's mic up,
 * the model's voice down), push-to-talk captures whose transcript goes to the chat, and spoken
 * replies. The runtime owns it as `talkMode`.
 */
class TalkModeManager internal constructor(
  private val context: Context,
  internal val session: GatewaySession,
  private val scope: CoroutineScope,
  private val hooks: Hooks,
) {
  /** What Talk needs from the runtime. */
  internal class Hooks(
    val sessionKey: () -> String,
    /** Sends a user message to the chat; returns the agent run's id. */
    val sendChat: suspend (String) -> String?,
    val pauseForReply: suspend () -> Unit,
    val resumeAfterReply: suspend () -> Unit,
    val conversation: MutableStateFlow<List<VoiceConversationEntry>>,
  )

  /** One pending switch of the realtime voice. */
  class RealtimeVoiceChange(
    val id: String,
    val voice: String,
    @Volatile var replacementSessionId: String?,
    val lease: GatewaySession.RequestLease,
    val generation: Long,
  )

  internal val _isEnabled = MutableStateFlow(false)
  val isEnabled: StateFlow<Boolean> = _isEnabled.asStateFlow()

  private val _status = MutableStateFlow<NativeText>(nativeText("Off"))
  val status: StateFlow<NativeText> = _status.asStateFlow()

  private val _isListening = MutableStateFlow(false)
  val isListening: StateFlow<Boolean> = _isListening.asStateFlow()

  private val _isSpeaking = MutableStateFlow(false)
  val isSpeaking: StateFlow<Boolean> = _isSpeaking.asStateFlow()

  private val _pushToTalkActive = MutableStateFlow(false)
  val pushToTalkActive: StateFlow<Boolean> = _pushToTalkActive.asStateFlow()

  /** Speaks every assistant reply, not only those to Talk's own transcripts. */
  @Volatile var ttsOnAllResponses = false

  /** The language asked of the realtime session, or null for the gateway's default. */
  @Volatile var language: String? = null

  /**
   * Guards the enable flag, stopRequested, the relay fields (session id, lease, capture, relay
   * job, playout, agent session), pttPausedCaptureId and realtimeVoiceChange, so that starting,
   * stopping and pausing never see a half-changed relay.
   */
  internal val realtimeCapturePauseLock = Any()
  /**
   * Incremented by every enable, disable and voice change; async work keeps the value it started
   * with and gives up when the current value differs.
   */
  internal val startGeneration = AtomicLong()
  /**
   * Read when a relay starts and passed with the session request.
   */
  internal val gatewayGeneration = AtomicLong()
  /**
   * Incremented each time a relay starts or stops, so failRealtimeRelay can ignore failures
   * reported by an older audio stream.
   */
  internal val audioInputGeneration = AtomicLong()
  @Volatile internal var realtimeSessionId: String? = null
  @Volatile internal var stopRequested = false
  @Volatile internal var realtimeVoiceChange: RealtimeVoiceChange? = null
  @Volatile internal var pttAutoStopEnabled = false

  /** Completes once the last relay's microphone, output and gateway session are released. */
  @Volatile var audioRetirement: Deferred<Unit> = CompletableDeferred(Unit)
    private set

  /**
   * These relay fields are set in startRelayCapture and cleared in stopRealtimeRelay, both under
   * realtimeCapturePauseLock.
   */
  private var realtimeLease: GatewaySession.RequestLease? = null
  private var capture: RealtimeAudioCapture? = null
  private var relayJob: Job? = null
  /**
   * Held in a Ref so that an owner snapshot taken for a mark can later be compared by identity
   * with the current playout.
   */
  private val playout = Ref.ObjectRef<RealtimePlayout.Session?>()
  private var agentSession: RealtimeAgentSession? = null
  /**
   * Id of the push-to-talk capture that paused the realtime microphone; while it is non-null,
   * isRealtimeCapturePaused is true.
   */
  private var pttPausedCaptureId: String? = null
  private var activeCapture: PushToTalkCapture? = null
  /**
   * The capture id and job still finishing the last transcript; a new capture joins this job
   * before it starts.
   */
  private var finishingPushToTalk: Pair<String, Job>? = null
  /**
   * Run ids of Talk's own chat messages whose final reply has not come yet;
   * synchronized(spokenRuns) guards both this set and earlyReplies.
   */
  private val spokenRuns = HashSet<String>()
  /** Final replies that came before their run id was known, by run id (a few, newest last). */
  private val earlyReplies = LinkedHashMap<String, String>()
  /**
   * Incremented to invalidate any reply playback that is waiting or running.
   */
  private val playbackToken = AtomicLong()
  private var player: MediaPlayer? = null

  /**
   * A tool call of the realtime model starts a chat run with its question; a null run id from
   * sendChat becomes an error.
   */
  internal val agentCoordinator =
    RealtimeAgentCoordinator(scope, startRun = { _, question -> hooks.sendChat(question) ?: error("chat.send returned no run") })

  /** Turns Talk on (a realtime call) or off. */
  fun setEnabled(enabled: Boolean) {
    // The whole stop runs under the lock, so a start still connecting sees stopRequested or a
    // newer generation in startRelayCapture and backs out.
    if (!enabled) {
      synchronized(realtimeCapturePauseLock) {
        _isEnabled.value = false
        stopRequested = true
        startGeneration.incrementAndGet()
        // The pending voice change is cancelled in NonCancellable, so that cancelling the scope
        // cannot skip telling the gateway.
        realtimeVoiceChange?.let { change ->
          realtimeVoiceChange = null
          scope.launch { withContext(NonCancellable) { cancelRealtimeVoiceChange(change) } }
        }
        // allowDuplicateStop tears down and queues a release even when no session id is set yet,
        // for example while still connecting.
        stopRealtimeRelay(sendContextCancelled = true, allowDuplicateStop = true)
        setStatus(nativeText("Off"), stopPlayback = true)
      }
      return
    }
    // Enabling twice is a no-op: the second call returns before a second relay starts.
    val generation =
      synchronized(realtimeCapturePauseLock) {
        if (_isEnabled.value) return
        _isEnabled.value = true
        stopRequested = false
        setStatus(nativeText("Connecting…"))
        // The incremented value is the synchronized block's result and becomes this start's
        // generation.
        startGeneration.incrementAndGet()
      }
    scope.launch {
      try {
        // Waits until the previous relay's microphone and gateway session are released, so the two
        // are never held at once.
        audioRetirement.await()
        startRealtimeRelay(generation, null)
        synchronized(realtimeCapturePauseLock) {
          // "Listening" is set only if no stop, restart or voice change happened meanwhile and no
          // push-to-talk capture or reply has paused the microphone, whose status then stays.
          if (generation == startGeneration.get() && !isRealtimeCapturePaused()) setStatus(nativeText("Listening"))
        }
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        Log.w(TAG, "realtime talk failed to start: ${error.message}")
        // The escaped dollar sign passes the $message placeholder to nativeText literally, with
        // the error message, or else the class name, as its argument.
        stopAllCapture(nativeText("Talk failed: \$message", error.message ?: error::class.java.simpleName))
      }
    }
  }

  /** Stops every capture and the call, leaving [status] as the reason. */
  fun stopAllCapture(status: NativeText) {
    // The push-to-talk cancel runs later on the main thread; the call itself stops at once.
    activeCapture?.let { scope.launch(Dispatchers.Main) { cancelPushToTalk() } }
    setEnabled(false)
    // Set after setEnabled(false), which writes "Off", so the given reason is the status left in
    // place.
    setStatus(status)
  }

  internal fun setStatus(text: NativeText, stopPlayback: Boolean = false) {
    _status.value = text
    // Incrementing the token makes playAssistant skip or drop any reply it has not started
    // playing; runCatching ignores a stop() the player refuses in its current state.
    if (stopPlayback) {
      playbackToken.incrementAndGet()
      player?.let { runCatching { it.stop() } }
    }
  }

  /**
   * The microphone counts as paused while a push-to-talk capture holds it or a reply is being
   * spoken.
   */
  internal fun isRealtimeCapturePaused(): Boolean = pttPausedCaptureId != null || _isSpeaking.value

  /**
   * Empty frames, and frames that arrive while paused, are dropped.
   */
  internal fun shouldAppendRealtimeCapturedFrame(size: Int): Boolean = size > 0 && !isRealtimeCapturePaused()

  internal fun assertVoiceChangeCurrent(change: RealtimeVoiceChange) {
    // Throws CancellationException when the change was replaced, Talk was restarted or stopped, or
    // Talk is off, so callers treat a superseded change as cancelled and not as failed.
    if (realtimeVoiceChange !== change || change.generation != startGeneration.get() || !_isEnabled.value) {
      throw CancellationException("realtime voice change superseded")
    }
  }

  /**
   * True only if the playout is still the one captured in owner, the session id is unchanged and
   * no start, stop or voice change has happened since.
   */
  internal fun isRealtimePlayoutSessionCurrent(
    owner: Ref.ObjectRef<RealtimePlayout.Session>,
    sessionId: String,
    generation: Long,
  ): Boolean = playout.element === owner.element && realtimeSessionId == sessionId && startGeneration.get() == generation

  // Realtime relay

  internal suspend fun startRealtimeRelay(generation: Long, change: RealtimeVoiceChange?) {
    // A voice change reuses its own lease; otherwise a new lease is taken, and with none the start
    // fails.
    val lease = change?.lease ?: session.captureRequestLease() ?: throw IllegalStateException("Gateway not connected")
    // Snapshot of the transport generation, taken before the session request is sent.
    val transportGeneration = gatewayGeneration.get()
    val response =
      requestPhoneRealtimeSessionWithLanguageFallback(language) { requested ->
        createRealtimeSession(lease, hooks.sessionKey(), supportsVoiceSelection = true, change, generation, transportGeneration, requested)
      }
    val sessionId = parseRealtimeSessionId(response)
    // If opening the capture throws (for example a superseded voice change), the gateway session
    // just created is closed before the error is rethrown.
    val started =
      try {
        startRelayCapture(generation, change, sessionId, lease)
      } catch (error: Exception) {
        closeRealtimeRelay(lease, sessionId)
        throw error
      }
    // Talk was stopped or restarted during the request: the new session is closed and the failure
    // is a cancellation, which setEnabled's launch does not report as an error.
    if (!started) {
      closeRealtimeRelay(lease, sessionId)
      throw CancellationException("realtime talk stopped while connecting")
    }
  }

  /** Opens the microphone for the new relay session, unless Talk stopped or moved on meanwhile. */
  private fun startRelayCapture(generation: Long, change: RealtimeVoiceChange?, sessionId: String, lease: GatewaySession.RequestLease): Boolean =
    synchronized(realtimeCapturePauseLock) {
      // For example, a start that took generation 3 while a stop raised it to 4 returns false and
      // opens nothing.
      if (generation != startGeneration.get() || !_isEnabled.value || stopRequested) return@synchronized false
      // The new session id is stored on the change so completeRealtimeVoiceChange can report it as
      // voiceSessionId.
      change?.let { assertVoiceChangeCurrent(it); it.replacementSessionId = sessionId }
      val source = RealtimeAudioCapture(scope, context)
      realtimeSessionId = sessionId
      realtimeLease = lease
      // Tags this relay's input; a later stop raises the counter, so failures of this stream then
      // go unheeded.
      val inputGeneration = audioInputGeneration.incrementAndGet()
      capture = source
      // If the playout cannot be created it stays null; output audio is then dropped while the
      // relay keeps running.
      playout.element = runCatching { RealtimePlayout.Session(sessionId) }.getOrNull()
      agentSession = RealtimeAgentSession(sessionId, lease)
      relayJob = scope.launch { appendRealtimeAudio(source.frames, sessionId, inputGeneration, lease) }
      _isListening.value = true
      true
    }

  /** Stops the relay: the microphone at once, the gateway session and output in the background. */
  internal fun stopRealtimeRelay(sendContextCancelled: Boolean, allowDuplicateStop: Boolean) {
    synchronized(realtimeCapturePauseLock) {
      val sessionId = realtimeSessionId
      // Without allowDuplicateStop, stopping with no session is a no-op.
      if (sessionId == null && !allowDuplicateStop) return
      realtimeSessionId = null
      audioInputGeneration.incrementAndGet()
      _isListening.value = false
      // Each field is taken and set to null inside the lock, so a new relay can start while these
      // old resources close in the background.
      val source = capture.also { capture = null }
      val relay = relayJob.also { relayJob = null }
      val output = playout.element.also { playout.element = null }
      val lease = realtimeLease.also { realtimeLease = null }
      val agent = agentSession.also { agentSession = null }
      // Cancels the agent session's pending tool-call runs only when the caller asks for it.
      if (sendContextCancelled) agent?.let(agentCoordinator::cancelSession)
      // The microphone closes right away; everything else closes in the launched coroutine.
      source?.close()
      // Each release waits for the one before it, so when audioRetirement completes every earlier
      // relay is released; finally completes it even on failure, so no one waiting on it hangs.
      // Two quick stops give a chain where the second waits for the first.
      val retirement = CompletableDeferred<Unit>()
      val previous = audioRetirement
      audioRetirement = retirement
      scope.launch {
        try {
          previous.await()
          // The source's job finishes before the relay job is cancelled, the output is closed and,
          // last, the gateway session.
          source?.job?.join()
          relay?.cancel()
          output?.close()
          if (lease != null && sessionId != null) closeRealtimeRelay(lease, sessionId)
        } finally {
          retirement.complete(Unit)
        }
      }
    }
  }

  internal fun failRealtimeRelay(sessionId: String, message: String?, inputGeneration: Long) {
    synchronized(realtimeCapturePauseLock) {
      // Ignores failures of a relay that is no longer current: both the session id and the input
      // generation must match.
      if (realtimeSessionId != sessionId || audioInputGeneration.get() != inputGeneration) return
    }
    stopAllCapture(nativeText("Talk failed: \$message", message ?: "request failed"))
  }

  internal suspend fun closeSource(change: RealtimeVoiceChange, sourceCloseQueued: Ref.BooleanRef) {
    // The flag makes this run once per voice change; later calls return at once.
    if (sourceCloseQueued.element) return
    sourceCloseQueued.element = true
    Log.d(TAG, "closing the audio source before voice change ${change.id}")
    // Returns once every earlier relay is fully released.
    audioRetirement.await()
  }

  internal suspend fun completeRealtimeVoiceChange(change: RealtimeVoiceChange) {
    // Reports the change as applied over its own lease with a 5 s timeout; voiceSessionId is sent
    // only once the replacement relay has recorded its session id.
    val params =
      buildJsonObject {
        put("changeId", JsonPrimitive(change.id))
        change.replacementSessionId?.let { put("voiceSessionId", JsonPrimitive(it)) }
        put("outcome", JsonPrimitive("applied"))
      }
    change.lease.request("talk.voice.complete", params.toString(), 5_000L)
  }

  /** The gateway asks for another voice during the call (`talk.voice.change`). */
  internal fun onVoiceChange(changeId: String, voice: String, sessionId: String?) {
    val change =
      synchronized(realtimeCapturePauseLock) {
        val lease = realtimeLease
        // Ignored when Talk is off, no relay lease is held, or the event names another session; a
        // null sessionId applies to the current one.
        if (!_isEnabled.value || lease == null || (sessionId != null && sessionId != realtimeSessionId)) return
        // Raising startGeneration makes any earlier start or voice change in flight stale; the new
        // value becomes this change's generation.
        RealtimeVoiceChange(changeId, voice, null, lease, startGeneration.incrementAndGet()).also { realtimeVoiceChange = it }
      }
    scope.launch {
      try {
        applyRealtimeVoiceChange(change, Ref.BooleanRef())
      } catch (error: CancellationException) {
        withContext(NonCancellable) { cancelRealtimeVoiceChange(change) }
      } catch (error: Exception) {
        Log.w(TAG, "voice change failed: ${error.message}")
        withContext(NonCancellable) { cancelRealtimeVoiceChange(change) }
        stopAllCapture(nativeText("Talk failed: Could not change voice. Start Talk again."))
      }
    }
  }

  /** A relay event (`talk.event`): output audio, or a tool call of the realtime model. */
  internal fun onTalkEvent(payload: JsonObject) {
    // Events without a session id, or for an old session, are dropped.
    val sessionId = payload.string("sessionId") ?: return
    if (sessionId != realtimeSessionId) return
    // Audio is Base64-decoded and written to the playout; with no playout, audio and clear events
    // do nothing.
    when (payload.string("type")) {
      "audio" -> payload.string("audioBase64")?.let { playout.element?.write(Base64.decode(it, Base64.DEFAULT)) }
      "clear" -> playout.element?.clear()
      "mark" -> {
        // Snapshots the output, lease and generation so that acknowledgeRealtimeMark can later
        // check with isRealtimePlayoutSessionCurrent that the relay is still the same.
        val output = playout.element ?: return
        val lease = realtimeLease ?: return
        val markName = payload.string("markName") ?: return
        val owner = Ref.ObjectRef<RealtimePlayout.Session>().apply { element = output }
        val generation = startGeneration.get()
        scope.launch { acknowledgeRealtimeMark(owner, lease, sessionId, generation, markName) }
      }
      "toolCall" -> {
        val agent = agentSession ?: return
        val callId = payload.string("callId") ?: return
        // The question is read from arguments.question, then from a top-level question; a call
        // with neither is ignored.
        val question = (payload["arguments"] as? JsonObject)?.string("question") ?: payload.string("question") ?: return
        agentCoordinator.handleToolCall(agent, callId, hooks.sessionKey(), question)
      }
    }
  }

  // Push to talk

  /** Starts a push-to-talk capture (or joins the one running); [autoStop] ends it after a while. */
  internal suspend fun beginPushToTalk(autoStop: Boolean, isCommandCurrent: () -> Boolean = { true }): TalkPttStartPayload =
    withContext(Dispatchers.Main) {
      // A second begin returns the running capture's id instead of starting another.
      activeCapture?.let { return@withContext TalkPttStartPayload(it.captureId) }
      // Waits until the previous capture's transcript has been handled.
      finishingPushToTalk?.second?.join()
      val capture = startCapture(once = false, isCommandCurrent)
      // Cleared again by endPushToTalk and cancelPushToTalk.
      pttAutoStopEnabled = autoStop
      if (autoStop) scope.launch { autoStopPushToTalk(PTT_AUTO_STOP_MS, capture.captureId) }
      TalkPttStartPayload(capture.captureId)
    }

  /** Starts a capture that ends by itself at the first utterance, unless one is running. */
  internal suspend fun beginPushToTalkOnce(isCommandCurrent: () -> Boolean = { true }): TalkPttOnceStart =
    withContext(Dispatchers.Main) {
      // With a capture running, this returns "busy" with its id and does not join it.
      activeCapture?.let { return@withContext TalkPttOnceStart.Busy(TalkPttStopPayload(it.captureId, null, "busy")) }
      finishingPushToTalk?.second?.join()
      val capture = startCapture(once = true, isCommandCurrent)
      val completion = CompletableDeferred<TalkPttStopPayload>()
      pttAutoStopEnabled = true
      scope.launch { autoStopPushToTalk(PTT_AUTO_STOP_MS, capture.captureId) }
      // When the transcript arrives, endPushToTalk builds the stop payload; a failed or cancelled
      // transcript yields "cancelled". The caller waits on completion.
      scope.launch {
        val payload =
          runCatching { capture.transcript.await() }.fold(
            onSuccess = { endPushToTalk(capture.captureId) },
            onFailure = { TalkPttStopPayload(capture.captureId, null, "cancelled") },
          )
        completion.complete(payload)
      }
      TalkPttOnceStart.Started(capture.captureId, completion)
    }

  private fun startCapture(once: Boolean, isCommandCurrent: () -> Boolean): PushToTalkCapture {
    // A stale command throws before any state changes.
    if (!isCommandCurrent()) throw IllegalStateException("talk.ptt command is no longer current")
    val captureId = UUID.randomUUID().toString()
    // Pauses the realtime microphone only while a relay session exists; only the same capture id
    // can resume it.
    synchronized(realtimeCapturePauseLock) { if (realtimeSessionId != null) pttPausedCaptureId = captureId }
    // The recognition candidates depend on whether the device runs Android 13 (TIRAMISU) or later.
    val capture =
      PushToTalkCapture(captureId, context, scope, pushToTalkRecognitionCandidates(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU, null), once)
    activeCapture = capture
    _pushToTalkActive.value = true
    setStatus(nativeText("Listening (PTT)"))
    capture.start()
    return capture
  }

  /** Releases the capture ([captureId], or the one running) and sends its transcript to the chat. */
  internal suspend fun endPushToTalk(captureId: String? = null): TalkPttStopPayload {
    val capture =
      withContext(Dispatchers.Main) {
        // A null captureId matches any running capture; a mismatch, or no capture, returns "idle"
        // with the given id or "".
        activeCapture?.takeIf { captureId == null || it.captureId == captureId }?.also {
          it.release()
          // The capture is released at once and finished only after PTT_RELEASE_GRACE_MS (1,500
          // ms).
          scope.launch(Dispatchers.Main) {
            delay(PTT_RELEASE_GRACE_MS)
            it.finish()
          }
        }
      } ?: return TalkPttStopPayload(captureId ?: "", null, "idle")
    pttAutoStopEnabled = false
    val transcript =
      try {
        capture.transcript.await()
      } catch (_: CancellationException) {
        // A cancelled transcript ends as "cancelled" and nothing is sent.
        return TalkPttStopPayload(capture.captureId, null, "cancelled")
      }
    val finishingJob = Ref.ObjectRef<Job?>()
    // Started lazily so the job is stored in finishingJob and finishingPushToTalk before it runs;
    // clearFinishingPushToTalk can then tell it apart from a newer job.
    val job = scope.launch(start = CoroutineStart.LAZY) { finishPushToTalk(transcript, capture.captureId, finishingJob) }
    finishingJob.element = job
    withContext(Dispatchers.Main) { finishingPushToTalk = capture.captureId to job }
    job.start()
    job.join()
    // A transcript "" gives no transcript and "empty"; "hi" gives "hi" and "completed".
    return TalkPttStopPayload(capture.captureId, transcript.ifEmpty { null }, if (transcript.isEmpty()) "empty" else "completed")
  }

  /** Drops the capture running, sending nothing. */
  internal suspend fun cancelPushToTalk(): TalkPttStopPayload =
    withContext(Dispatchers.Main) {
      // With nothing running, returns "idle" with an empty id.
      val capture = activeCapture ?: return@withContext TalkPttStopPayload("", null, "idle")
      pttAutoStopEnabled = false
      capture.cancel()
      activeCapture = null
      _pushToTalkActive.value = false
      // Lets the realtime microphone resume if this capture paused it.
      resumeRealtimeCaptureAfterPushToTalk(capture.captureId)
      restoreStatus()
      TalkPttStopPayload(capture.captureId, null, "cancelled")
    }

  internal suspend fun finalizeTranscript(transcript: String) {
    // Blank transcripts are neither added to the conversation nor sent.
    if (transcript.isBlank()) return
    hooks.conversation.appendVoiceEntry(VoiceConversationRole.User, transcript)
    setStatus(nativeText("Thinking…"))
    // With no run id nothing is registered, so the reply is spoken only when ttsOnAllResponses is
    // set.
    val runId = hooks.sendChat(transcript) ?: return
    // If the final reply already came (onChatEvent stored it in earlyReplies), it is spoken now;
    // otherwise the run id is registered for onChatEvent. The lock makes this check-or-register
    // atomic with onChatEvent's remove-or-store.
    val early = synchronized(spokenRuns) { earlyReplies.remove(runId) ?: run { spokenRuns += runId; null } }
    early?.let { speakReply(it) }
  }

  internal suspend fun finishPushToTalkCapture(captureId: String, finishingJob: Ref.ObjectRef<Job?>) {
    // Clears only if it is still the same capture, so a newer capture is not dropped.
    if (activeCapture?.captureId == captureId) {
      activeCapture = null
      _pushToTalkActive.value = false
    }
    endPushToTalkFinish(captureId, finishingJob)
    // While a reply is speaking, playAssistant restores the status when it ends.
    if (!_isSpeaking.value) restoreStatus()
  }

  internal fun resumeRealtimeCaptureAfterPushToTalk(captureId: String) {
    synchronized(realtimeCapturePauseLock) { if (pttPausedCaptureId == captureId) pttPausedCaptureId = null }
  }

  internal fun clearFinishingPushToTalk(captureId: String, job: Job?): Boolean {
    val current = finishingPushToTalk ?: return false
    // Only the job that registered the pair may clear it; the result says whether it did.
    if (current.first != captureId || current.second !== job) return false
    finishingPushToTalk = null
    return true
  }

  /**
   * Status by priority: a running capture, then a live relay, then connecting, else off.
   */
  private fun restoreStatus() {
    setStatus(
      when {
        activeCapture != null -> nativeText("Listening (PTT)")
        _isEnabled.value && realtimeSessionId != null -> nativeText("Listening")
        _isEnabled.value -> nativeText("Connecting…")
        else -> nativeText("Off")
      },
    )
  }

  // Spoken replies

  /** A chat event: a final reply to Talk's own message (or any, with [ttsOnAllResponses]) is spoken. */
  internal suspend fun onChatEvent(payload: JsonObject) {
    val runId = payload.string("runId") ?: return
    val state = payload.string("state") ?: return
    // The coordinator sees every chat event before the filtering below.
    agentCoordinator.onChatEvent(runId, payload.string("sessionKey"), state, payload["message"])
    if (state != "final") {
      // An aborted or failed run is forgotten, so spokenRuns keeps no entry for it.
      if (state == "aborted" || state == "error") synchronized(spokenRuns) { spokenRuns.remove(runId) }
      return
    }
    val text = ChatEventText.assistantTextFromMessage(payload["message"]) ?: return
    val ownRun =
      synchronized(spokenRuns) {
        // An own run returns true; an unknown run's text is kept in earlyReplies in case
        // finalizeTranscript learns its id later.
        spokenRuns.remove(runId).also { own ->
          if (!own) {
            earlyReplies[runId] = text
            // Caps the map at 8 by removing the oldest entry, so a ninth reply evicts the first.
            if (earlyReplies.size > 8) earlyReplies.remove(earlyReplies.keys.first())
          }
        }
      }
    if (ownRun || ttsOnAllResponses) speakReply(text)
  }

  private suspend fun speakReply(text: String) {
    hooks.conversation.appendVoiceEntry(VoiceConversationRole.Assistant, text)
    // Each reply takes a fresh token, which makes any earlier reply still waiting stale.
    playAssistantPlayback(text, playbackToken.incrementAndGet())
  }

  /** Speaks [assistant] through the gateway's voice, pausing the microphone while it plays. */
  internal suspend fun playAssistant(assistant: String, playbackToken: Long) {
    // A stale token returns before any audio is requested.
    if (playbackToken != this.playbackToken.get()) return
    val audio =
      try {
        speak(assistant)
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        setStatus(nativeText("Speak failed: \$message", error.message ?: error::class.java.simpleName))
        return
      }
    // The file name is unique per token; "mp3" is used when the gateway gives no extension.
    val file = File(context.cacheDir, "talk-reply-$playbackToken.${audio.fileExtension ?: "mp3"}")
    file.writeBytes(audio.bytes)
    // The microphone is paused before speaking; the finally block below always clears speaking,
    // deletes the file, resumes it and restores the status, in NonCancellable so those suspend
    // calls run even when cancelled.
    hooks.pauseForReply()
    _isSpeaking.value = true
    setStatus(nativeText("Speaking…"))
    try {
      withContext(Dispatchers.Main) {
        // The token is checked again on the main thread, since a stop may have come during the
        // talk.speak request.
        if (playbackToken == this@TalkModeManager.playbackToken.get()) playFile(file)
      }
    } finally {
      withContext(NonCancellable) {
        _isSpeaking.value = false
        file.delete()
        hooks.resumeAfterReply()
        restoreStatus()
      }
    }
  }

  private suspend fun speak(text: String): TalkSpeakAudio {
    val params = buildJsonObject { put("text", JsonPrimitive(text)) }
    // Waits up to 30 s; a reply that is not a JSON object fails the cast, and one without audio
    // raises an error.
    val reply = Json.parseToJsonElement(session.request("talk.speak", params.toString(), 30_000L)) as JsonObject
    return TalkSpeakAudio(
      Base64.decode(reply.string("audioBase64") ?: error("talk.speak returned no audio"), Base64.DEFAULT),
      reply.string("outputFormat"),
      reply.string("mimeType"),
      reply.string("fileExtension"),
    )
  }

  private suspend fun playFile(file: File) =
    suspendCancellableCoroutine { cont ->
      val media = MediaPlayer()
      // Stored so that setStatus(stopPlayback = true) can stop it.
      player = media
      // Clears player only if it is still this one, releases it and resumes once; the isActive
      // check stops a second resume.
      fun done() {
        if (player === media) player = null
        media.release()
        if (cont.isActive) cont.resume(Unit)
      }
      media.setOnCompletionListener { done() }
      // Returning true marks the error as handled.
      media.setOnErrorListener { _, _, _ -> done(); true }
      // On cancellation the release is posted to the main looper and done only if this is still
      // the current player.
      cont.invokeOnCancellation { Handler(Looper.getMainLooper()).post { if (player === media) { player = null; media.release() } } }
      try {
        media.setDataSource(file.path)
        media.prepare()
        media.start()
      } catch (error: Exception) {
        // A setup failure is logged and ends playback as if it had finished.
        Log.w(TAG, "reply playback failed: ${error.message}")
        done()
      }
    }

  companion object {
    private const val TAG = "TalkMode"
    /**
     * Push-to-talk ends itself after 60 s when auto-stop is on.
     */
    const val PTT_AUTO_STOP_MS = 60_000L
    const val PTT_RELEASE_GRACE_MS = 1_500L
  }
}

/** The session id of a `talk.session.create` reply (an object with `sessionId`, or the id itself). */
internal fun parseRealtimeSessionId(response: String): String {
  // Text that is not JSON gives a null element and so the error below. {"sessionId":"abc"} gives
  // "abc", and the JSON string "abc" gives "abc".
  val element = runCatching { Json.parseToJsonElement(response) }.getOrNull()
  return ((element as? JsonObject)?.get("sessionId") as? JsonPrimitive)?.contentOrNull
    ?: (element as? JsonPrimitive)?.contentOrNull
    ?: error("talk.session.create returned no session id")
}

/**
 * Returns null for a missing field, a JSON null or an object or array.
 */
private fun JsonObject.string(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull
