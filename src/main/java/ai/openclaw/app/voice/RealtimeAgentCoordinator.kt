package ai.openclaw.app.voice

import ai.openclaw.app.gateway.GatewaySession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

/**
 * Keeps session key, state and message; pending calls are dropped.
 */
private fun RealtimeAgentCompletion.toUnhandled(runId: String) =
  RealtimeAgentUnhandledCompletion(sessionKey, runId, state, message)

/** A realtime relay session that receives the results of its tool calls. */
internal class RealtimeAgentSession(
  val sessionId: String,
  val lease: GatewaySession.RequestLease,
)

/** An agent run's completion that no tool call claimed. */
internal data class RealtimeAgentUnhandledCompletion(
  val sessionKey: String?,
  val runId: String,
  val state: String,
  val message: JsonElement?,
)

/** Reads the assistant's text out of a chat message. */
internal object ChatEventText {
  fun assistantTextFromMessage(message: JsonElement?): String? {
    val obj = message as? JsonObject ?: return (message as? JsonPrimitive)?.contentOrNull
    val content = obj["content"] ?: obj["text"]
    val text =
      when (content) {
        is JsonPrimitive -> content.contentOrNull
        is JsonArray ->
          content.mapNotNull { part ->
            (part as? JsonObject)?.takeIf { (it["type"] as? JsonPrimitive)?.contentOrNull == "text" }
              ?.let { (it["text"] as? JsonPrimitive)?.contentOrNull }
          }.joinToString("")
        else -> null
      }
    return text?.trim()?.takeIf { it.isNotEmpty() }
  }
}

/**
 * Answers the realtime model's agent tool calls: each call starts an agent run through [startRun],
 * and the run's chat completion goes back to the call as its result or error. A completion that
 * arrives before its run id is known waits in a small cache.
 */
internal class RealtimeAgentCoordinator(
  private val scope: CoroutineScope,
  /** Starts an agent run in the session for the question; returns its run id. */
  private val startRun: suspend (sessionKey: String, question: String) -> String,
  private val onUnhandled: (List<RealtimeAgentUnhandledCompletion>) -> Unit = {},
  private val cacheLimit: Int = 16,
) {
  private val lock = Any()
  private val runs = HashMap<String, RealtimeAgentRun>()
  private val pending = HashMap<String, MutableSet<RealtimeAgentPendingCall>>()
  private val cached = LinkedHashMap<String, RealtimeAgentCompletion>()

  /** A tool call from the realtime model asking the agent [question] in [sessionKey]. */
  fun handleToolCall(session: RealtimeAgentSession, callId: String, sessionKey: String, question: String) {
    val call = RealtimeAgentPendingCall(callId, session)
    synchronized(lock) { pending.getOrPut(sessionKey) { mutableSetOf() } += call }
    call.job =
      scope.launch {
        val runId =
          try {
            startRun(sessionKey, question)
          } catch (error: CancellationException) {
            throw error
          } catch (error: Exception) {
            val finish = finishPending(sessionKey, call)
            report(finish.unhandled)
            if (finish.canSubmitError) submitError(session, callId, error.message ?: "agent run failed")
            return@launch
          }
        val registration = registerRun(runId, RealtimeAgentRun(callId, session, sessionKey), call)
        report(registration.unhandled)
        registration.completion?.let { dispatchCompletion(it, RealtimeAgentRun(callId, session, sessionKey)) }
        registration.errorMessage?.let { submitError(session, callId, it) }
      }
  }

  /** An agent run's chat event; only its terminal states reach a tool call. */
  suspend fun onChatEvent(runId: String, sessionKey: String?, state: String, message: JsonElement?) {
    if (state !in TERMINAL_STATES) return
    val completion = RealtimeAgentCompletion(sessionKey, state, message)
    var overflow: RealtimeAgentCacheOverflow? = null
    val run =
      synchronized(lock) {
        runs.remove(runId) ?: run {
          val waiting = sessionKey?.let { pending[it] }?.toSet().orEmpty()
          if (waiting.isEmpty()) return@run null
          cached[runId] = completion.copy(pendingCalls = waiting)
          if (cached.size > cacheLimit) overflow = evictOldestLocked()
          null
        }
      }
    when {
      run != null -> dispatchCompletion(completion, run)
      overflow != null -> {
        report(overflow!!.unhandled)
        overflow!!.failedCalls.forEach { submitError(it.session, it.callId, "agent run result was lost") }
      }
      synchronized(lock) { cached.containsKey(runId) } -> Unit
      else -> report(listOf(completion.toUnhandled(runId)))
    }
  }

  /** Fails every call of [session], as when its relay stops. */
  fun cancelSession(session: RealtimeAgentSession) {
    synchronized(lock) {
      pending.values.forEach { calls -> calls.filter { it.session === session }.forEach { it.failed = true; it.job?.cancel(); calls -= it } }
      runs.values.removeAll { it.session === session }
    }
  }

  suspend fun submitError(session: RealtimeAgentSession, callId: String, message: String) =
    submit(session, callId, "error", JsonPrimitive(message))

  suspend fun submitResult(session: RealtimeAgentSession, callId: String, result: JsonObject) =
    submit(session, callId, "result", result)

  private suspend fun submit(session: RealtimeAgentSession, callId: String, key: String, value: JsonElement) {
    val params =
      buildJsonObject {
        put("sessionId", JsonPrimitive(session.sessionId))
        put("callId", JsonPrimitive(callId))
        put(key, value)
      }
    runCatching { session.lease.request("talk.session.submitToolResult", params.toString(), 8_000L) }
      .onFailure { if (it is CancellationException) throw it }
  }

  private fun registerRun(runId: String, run: RealtimeAgentRun, call: RealtimeAgentPendingCall): RealtimeAgentRunRegistration =
    synchronized(lock) {
      pending[run.agentSessionKey]?.let { it -= call; if (it.isEmpty()) pending -= run.agentSessionKey }
      if (call.failed) return RealtimeAgentRunRegistration(null, null, emptyList())
      val completion = cached.remove(runId)
      if (completion == null) runs[runId] = run
      // Cached completions of this session that no pending call can claim any more are unhandled.
      val orphaned = cached.filter { (_, it) -> it.sessionKey == run.agentSessionKey && pending[run.agentSessionKey].isNullOrEmpty() }
      orphaned.keys.forEach(cached::remove)
      RealtimeAgentRunRegistration(completion, null, orphaned.map { (id, it) -> it.toUnhandled(id) })
    }

  private fun finishPending(sessionKey: String, call: RealtimeAgentPendingCall): RealtimeAgentPendingFinish =
    synchronized(lock) {
      pending[sessionKey]?.let { it -= call; if (it.isEmpty()) pending -= sessionKey }
      val orphaned = if (pending[sessionKey].isNullOrEmpty()) cached.filter { (_, it) -> it.sessionKey == sessionKey } else emptyMap()
      orphaned.keys.forEach(cached::remove)
      RealtimeAgentPendingFinish(!call.failed, orphaned.map { (id, it) -> it.toUnhandled(id) })
    }

  private fun evictOldestLocked(): RealtimeAgentCacheOverflow {
    val (runId, completion) = cached.entries.first().toPair()
    cached.remove(runId)
    // A pending call that could only have been completed by the evicted entry fails.
    val failed = completion.pendingCalls.filter { call -> !call.failed && pending.values.any { call in it } }
    failed.forEach { it.failed = true }
    return RealtimeAgentCacheOverflow(listOf(completion.toUnhandled(runId)), failed)
  }

  private fun report(unhandled: List<RealtimeAgentUnhandledCompletion>) {
    if (unhandled.isNotEmpty()) onUnhandled(unhandled)
  }

  private companion object {
    val TERMINAL_STATES = setOf("final", "aborted", "error")
  }
}
