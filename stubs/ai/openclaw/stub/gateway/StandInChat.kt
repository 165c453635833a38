// Stands in for the gateway's chat (its agents' sessions, transcripts, streamed replies, branches,
// reactions, models, tool calls, progress cards and spawned sessions): the methods the app's chat
// calls, answered from what it was sent.
package ai.openclaw.stub.gateway

import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Each session of each agent keeps its transcript as a tree of entries; the active leaf's path is
 * the history, and every leaf is a branch. `chat.send` answers at once with a run id, then streams
 * the reply ("You said: …", with the names of any attachments) a word at a time as `chat` events
 * (`delta` with the text so far, then `final`, or `aborted` after `chat.abort`) to the client that
 * sent it. Requests carrying an idempotency key already seen start no second run.
 *
 * A message "/tool NAME ARG" runs the tool NAME on ARG during its reply (`session.tool` events:
 * `start` before the first word, `result` before the end); "/plan A; B; C" makes the steps the
 * session's progress card (the first in progress) and says so with `progressCard.changed`.
 */
class StandInChat internal constructor(private val gateway: StandInGateway) {
  class Entry(
    val id: String,
    val parentId: String?,
    val role: String,
    val text: String,
    val timestampMs: Long,
    val runId: String?,
    val idempotencyKey: String?,
    /** Content parts (images, media, tool results) sent in place of [text] when given. */
    val parts: JsonArray? = null,
  )

  inner class Session(val agentId: String, val key: String) {
    val entries = LinkedHashMap<String, Entry>()
    var leaf: String? = null
    var model: String = MODELS.first().first
    /** Message id -> emoji -> the actor ids that reacted with it. */
    val reactions = LinkedHashMap<String, LinkedHashMap<String, LinkedHashSet<String>>>()
    var updatedAtMs = System.currentTimeMillis()
    /** The session that spawned this one (its swarm), if any. */
    @Volatile var spawnedBy: String? = null
    /** The progress card `progressCard.get` answers. */
    @Volatile var progressCard: JsonObject? = null

    fun path(): List<Entry> = generateSequence(leaf?.let(entries::get)) { it.parentId?.let(entries::get) }.toList().reversed()

    /** Adds a message on the active branch; a session's first one is news for the session lists, told to every client by `sessions.changed`. */
    fun append(role: String, text: String, runId: String?, idempotencyKey: String?, parts: JsonArray? = null): Entry =
      Entry(UUID.randomUUID().toString(), leaf, role, text, System.currentTimeMillis(), runId, idempotencyKey, parts).also {
        val first = entries.isEmpty()
        entries[it.id] = it
        leaf = it.id
        updatedAtMs = it.timestampMs
        if (first) gateway.emit("sessions.changed", buildJsonObject {
          put("sessionKey", JsonPrimitive(key))
          put("agentId", JsonPrimitive(agentId))
        })
      }

    fun leaves(): List<Entry> = entries.values.filter { entry -> entries.values.none { it.parentId == entry.id } }
  }

  private class Run(val session: Session, @Volatile var aborted: Boolean = false)

  internal val sessions = ConcurrentHashMap<String, Session>()
  private val runs = ConcurrentHashMap<String, Run>()
  private val sentKeys = ConcurrentHashMap<String, String>()

  /** Every `chat.send` the gateway took, in order: (session key, message). */
  val received: MutableList<Pair<String, String>> = java.util.concurrent.CopyOnWriteArrayList()

  /** How many of the next `chat.send` calls answer UNAVAILABLE, as while the agent is busy. */
  @Volatile var busySends = 0

  /** Milliseconds between two streamed words. */
  @Volatile var wordDelayMs: Long = 30

  fun session(sessionKey: String, agentId: String = DEFAULT_AGENT): Session =
    sessions.getOrPut("$agentId/$sessionKey") { Session(agentId, sessionKey) }

  internal fun install() {
    gateway.answer("chat.history") { call ->
      val session = call.session()
      synchronized(session) {
        buildJsonObject {
          put("sessionKey", JsonPrimitive(session.key))
          put("messages", JsonArray(session.path().map { it.toJson() }))
          session.leaf?.let { put("activeLeafEntryId", JsonPrimitive(it)) }
          put("model", JsonPrimitive(session.model))
        }
      }
    }
    gateway.answer("chat.send") { call -> send(call) }
    gateway.answer("chat.abort") { call ->
      val runId = call.string("runId") ?: throw StandInGateway.Rejection("INVALID_REQUEST", "chat.abort needs a runId")
      val run = runs[runId]
      run?.aborted = true
      buildJsonObject {
        put("ok", JsonPrimitive(true))
        put("aborted", JsonPrimitive(run != null))
      }
    }
    gateway.answer("sessions.branches.list") { call ->
      val session = call.session()
      synchronized(session) {
        buildJsonObject {
          put("branches", JsonArray(session.leaves().map { leaf ->
            // Newest first: the headline is the branch's last user message.
            val path = generateSequence(leaf) { it.parentId?.let(session.entries::get) }.toList()
            buildJsonObject {
              put("leafEntryId", JsonPrimitive(leaf.id))
              put("headline", JsonPrimitive((path.firstOrNull { it.role == "user" } ?: leaf).text.take(60)))
              put("messageCount", JsonPrimitive(path.size))
              put("updatedAt", JsonPrimitive(Instant.ofEpochMilli(leaf.timestampMs).toString()))
              put("active", JsonPrimitive(leaf.id == session.leaf))
            }
          }))
        }
      }
    }
    gateway.answer("sessions.branches.switch") { call ->
      val session = call.session()
      val leafEntryId = call.string("leafEntryId") ?: throw StandInGateway.Rejection("INVALID_REQUEST", "sessions.branches.switch needs a leafEntryId")
      synchronized(session) {
        if (leafEntryId !in session.entries) throw StandInGateway.Rejection("NOT_FOUND", "no such entry")
        session.leaf = leafEntryId
      }
      buildJsonObject {
        put("ok", JsonPrimitive(true))
        put("leafEntryId", JsonPrimitive(leafEntryId))
      }
    }
    gateway.answer("session.reactions.set") { call ->
      val session = call.session()
      val messageId = call.string("messageId") ?: throw StandInGateway.Rejection("INVALID_REQUEST", "needs a messageId")
      val emoji = call.string("emoji") ?: throw StandInGateway.Rejection("INVALID_REQUEST", "needs an emoji")
      val actor = call.client.deviceId ?: throw StandInGateway.Rejection("UNAUTHORIZED", "not connected")
      synchronized(session) {
        if (messageId !in session.entries) throw StandInGateway.Rejection("NOT_FOUND", "no such message")
        val byEmoji = session.reactions.getOrPut(messageId) { LinkedHashMap() }
        if ((call.params?.get("remove") as? JsonPrimitive)?.booleanOrNull == true) {
          byEmoji[emoji]?.remove(actor)
          if (byEmoji[emoji].isNullOrEmpty()) byEmoji.remove(emoji)
        } else {
          byEmoji.getOrPut(emoji) { LinkedHashSet() } += actor
        }
        buildJsonObject {
          put("messageId", JsonPrimitive(messageId))
          put("reactions", summaries(byEmoji))
        }
      }
    }
    gateway.answer("session.reactions.list") { call ->
      val session = call.session()
      synchronized(session) {
        buildJsonObject {
          put("sessionId", JsonPrimitive("${session.agentId}/${session.key}"))
          put("reactions", JsonObject(session.reactions.filterValues { it.isNotEmpty() }.mapValues { (_, byEmoji) -> summaries(byEmoji) }))
        }
      }
    }
    gateway.answer("progressCard.get") { call ->
      val session = call.session()
      buildJsonObject {
        put("sessionKey", JsonPrimitive(session.key))
        put("card", session.progressCard ?: JsonNull)
      }
    }
    gateway.answer("models.list") {
      buildJsonObject {
        put("models", JsonArray(MODELS.filter { gateway.providerAuth.signedIn }.map { (id, name) ->
          buildJsonObject {
            put("id", JsonPrimitive(id))
            put("name", JsonPrimitive(name))
            put("provider", JsonPrimitive(id.substringBefore('/')))
          }
        }))
      }
    }
  }

  private fun send(call: StandInGateway.Call): JsonElement {
    synchronized(this) { if (busySends > 0) busySends -= 1 else null }?.let { throw StandInGateway.Rejection("UNAVAILABLE", "agent is busy") }
    val session = call.session()
    val message = call.string("message").orEmpty()
    val sentParts = (call.params?.get("attachments") as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
    val attachments = sentParts.mapNotNull { (it["fileName"] as? JsonPrimitive)?.contentOrNull }
    if (message.isBlank() && attachments.isEmpty()) throw StandInGateway.Rejection("INVALID_REQUEST", "chat.send needs a message")
    val key = call.string("idempotencyKey")
    key?.let { sentKeys[it] }?.let { runId ->
      return buildJsonObject {
        put("runId", JsonPrimitive(runId))
        put("status", JsonPrimitive("in_flight"))
      }
    }
    val runId = UUID.randomUUID().toString()
    key?.let { sentKeys[it] = runId }
    received += session.key to message
    // The history keeps the attachment parts as they were sent, after the text.
    synchronized(session) { session.append("user", message, runId, key, sentParts.takeIf { it.isNotEmpty() }?.let { JsonArray(textContent(message) + it) }) }
    val reply = buildString {
      append("You said: ").append(message)
      if (attachments.isNotEmpty()) append(" (with ").append(attachments.joinToString(", ")).append(")")
    }
    val run = Run(session)
    runs[runId] = run
    if (message.startsWith("/plan ")) setPlan(session, message.removePrefix("/plan ").split(';').map { it.trim() }.filter { it.isNotEmpty() })
    val tool = message.takeIf { it.startsWith("/tool ") }?.removePrefix("/tool ")?.trim()?.split(' ', limit = 2)
    val toolCallId = UUID.randomUUID().toString()
    Thread {
      tool?.let { (name, arg) -> call.client.event("session.tool", toolEvent(session, runId, toolCallId, name, arg, "start")) }
      val words = reply.split(' ')
      var streamed = ""
      for (word in words) {
        Thread.sleep(wordDelayMs)
        if (run.aborted) break
        streamed = if (streamed.isEmpty()) word else "$streamed $word"
        call.client.event("chat", chatEvent(session, runId, "delta", streamed))
      }
      tool?.let { (name, arg) -> call.client.event("session.tool", toolEvent(session, runId, toolCallId, name, arg, "result")) }
      val state = if (run.aborted) "aborted" else "final"
      if (streamed.isNotEmpty()) synchronized(session) { session.append("assistant", streamed, runId, null) }
      runs.remove(runId)
      call.client.event("chat", chatEvent(session, runId, state, streamed))
    }.apply { isDaemon = true }.start()
    return buildJsonObject {
      put("runId", JsonPrimitive(runId))
      put("status", JsonPrimitive("started"))
    }
  }

  private fun setPlan(session: Session, steps: List<String>) {
    val revision = ((session.progressCard?.get("revision") as? JsonPrimitive)?.intOrNull ?: 0) + 1
    session.progressCard = buildJsonObject {
      put("revision", JsonPrimitive(revision))
      put("updatedAt", JsonPrimitive(System.currentTimeMillis()))
      put("markdown", JsonPrimitive("Plan"))
      put("steps", JsonArray(steps.mapIndexed { index, step ->
        buildJsonObject {
          put("step", JsonPrimitive(step))
          put("status", JsonPrimitive(if (index == 0) "in_progress" else "pending"))
        }
      }))
    }
    gateway.emit("progressCard.changed", buildJsonObject {
      put("sessionKey", JsonPrimitive(session.key))
      put("agentId", JsonPrimitive(session.agentId))
      put("revision", JsonPrimitive(revision))
    })
  }

  private fun toolEvent(session: Session, runId: String, toolCallId: String, name: String, arg: String?, phase: String) = buildJsonObject {
    put("sessionKey", JsonPrimitive(session.key))
    put("agentId", JsonPrimitive(session.agentId))
    put("runId", JsonPrimitive(runId))
    put("toolCallId", JsonPrimitive(toolCallId))
    put("name", JsonPrimitive(name))
    put("phase", JsonPrimitive(phase))
    if (phase == "start") {
      put("startedAt", JsonPrimitive(System.currentTimeMillis()))
      arg?.let { put("args", buildJsonObject { put("path", JsonPrimitive(it)) }) }
    } else {
      put("isError", JsonPrimitive(false))
    }
  }

  /**
   * A message written into [sessionKey] elsewhere (another device, a channel): appended to the
   * session and announced to every client with `session.message`.
   */
  fun post(sessionKey: String, role: String, text: String, agentId: String = DEFAULT_AGENT) {
    val session = session(sessionKey, agentId)
    val entry = synchronized(session) { session.append(role, text, null, null) }
    gateway.emit("session.message", buildJsonObject {
      put("sessionKey", JsonPrimitive(session.key))
      put("agentId", JsonPrimitive(session.agentId))
      put("entryId", JsonPrimitive(entry.id))
      put("role", JsonPrimitive(role))
    })
  }

  private fun chatEvent(session: Session, runId: String, state: String, text: String) = buildJsonObject {
    put("runId", JsonPrimitive(runId))
    put("sessionKey", JsonPrimitive(session.key))
    put("state", JsonPrimitive(state))
    put("message", buildJsonObject {
      put("role", JsonPrimitive("assistant"))
      put("content", textContent(text))
    })
  }

  private fun Entry.toJson() = buildJsonObject {
    put("id", JsonPrimitive(id))
    put("role", JsonPrimitive(role))
    put("content", parts ?: textContent(text))
    put("timestamp", JsonPrimitive(timestampMs))
    runId?.let { put("runId", JsonPrimitive(it)) }
    idempotencyKey?.let { put("idempotencyKey", JsonPrimitive(it)) }
  }

  private fun textContent(text: String) = buildJsonArray {
    add(buildJsonObject {
      put("type", JsonPrimitive("text"))
      put("text", JsonPrimitive(text))
    })
  }

  private fun summaries(byEmoji: Map<String, Set<String>>) = JsonArray(byEmoji.map { (emoji, actors) ->
    buildJsonObject {
      put("emoji", JsonPrimitive(emoji))
      put("count", JsonPrimitive(actors.size))
      put("identities", JsonArray(actors.map { buildJsonObject { put("id", JsonPrimitive(it)) } }))
    }
  })

  private fun StandInGateway.Call.string(name: String): String? = (params?.get(name) as? JsonPrimitive)?.contentOrNull

  private fun StandInGateway.Call.session(): Session {
    val key = string("sessionKey") ?: throw StandInGateway.Rejection("INVALID_REQUEST", "$method needs a sessionKey")
    return session(key, string("agentId") ?: DEFAULT_AGENT)
  }

  companion object {
    const val DEFAULT_AGENT = "main"
    /** The models this gateway offers: (id, name). */
    val MODELS = listOf("standin/echo-small" to "Echo Small", "standin/echo-large" to "Echo Large")
  }
}

private val chats = java.util.WeakHashMap<StandInGateway, StandInChat>()

/** Registers the chat methods on this gateway (called from its init). */
internal fun StandInGateway.installChat() {
  synchronized(chats) { chats[this] = StandInChat(this).also { it.install() } }
}

/** This gateway's chat state, for tests that look at what it was sent. */
val StandInGateway.chat: StandInChat get() = synchronized(chats) { chats.getValue(this) }
