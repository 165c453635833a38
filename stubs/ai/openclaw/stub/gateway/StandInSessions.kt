// Stands in for the gateway's session list management (`sessions.*`: list, patch, delete, fork,
// reorder, groups, and the catalog of sessions kept outside the chat): answered from the sessions
// of the stand-in chat and what the client set on them.
package ai.openclaw.stub.gateway

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * What the client set on each session (by "agent/key"). The list shows a session's display name,
 * pinned, unread and category; archived sessions leave it. After a `sessions.reorder` the list
 * follows the given order (sessions not in it come first, newest first).
 */
class StandInSessions internal constructor(private val gateway: StandInGateway) {
  class Meta {
    var displayName: String? = null
    var label: String? = null
    var category: String? = null
    var pinned: Boolean? = null
    var unread: Boolean? = null
    var archived = false
    var value: String? = null
  }

  val meta = ConcurrentHashMap<String, Meta>()
  /** How many of the next swarm listings (`sessions.list` by `spawnedBy`) answer UNAVAILABLE, as while the gateway starts its agents. */
  @Volatile var swarmUnavailableCalls = 0
  private val order = ConcurrentHashMap<String, List<String>>()

  /** Every `sessions.*` call the gateway took, in order: (method, params). */
  val received: MutableList<Pair<String, JsonObject>> = java.util.concurrent.CopyOnWriteArrayList()

  /** The catalog a `sessions.catalog.list` returns: one host with one workspace of two sessions. */
  val catalogSessions = linkedMapOf("cat-1" to "Plan the release", "cat-2" to "Fix the login bug")

  fun meta(sessionKey: String, agentId: String = StandInChat.DEFAULT_AGENT): Meta = meta.getOrPut("$agentId/$sessionKey") { Meta() }

  private fun chatSessions(agentId: String) = gateway.chat.sessions.values.filter { it.agentId == agentId }

  internal fun install() {
    gateway.answer("sessions.list") { call ->
      val agentId = call.agentId()
      val limit = (call.params?.get("limit") as? JsonPrimitive)?.intOrNull ?: Int.MAX_VALUE
      val spawnedBy = call.string("spawnedBy")
      if (spawnedBy != null) {
        synchronized(this) { if (swarmUnavailableCalls > 0) swarmUnavailableCalls -= 1 else null }
          ?.let { throw StandInGateway.Rejection("UNAVAILABLE", "the swarm is starting") }
      }
      val ordered = order[agentId].orEmpty()
      val listed = chatSessions(agentId)
        .filter { spawnedBy == null || it.spawnedBy == spawnedBy }
        .filter { !meta(it.key, agentId).archived }
        .sortedByDescending { it.updatedAtMs }
        .sortedBy { ordered.indexOf(it.key) }
        .take(limit)
      buildJsonObject {
        put("sessions", JsonArray(listed.map { session ->
          val meta = meta(session.key, agentId)
          buildJsonObject {
            put("key", JsonPrimitive(session.key))
            put("updatedAt", JsonPrimitive(session.updatedAtMs))
            meta.displayName?.let { put("displayName", JsonPrimitive(it)) }
            meta.category?.let { put("category", JsonPrimitive(it)) }
            meta.pinned?.let { put("pinned", JsonPrimitive(it)) }
            meta.unread?.let { put("unread", JsonPrimitive(it)) }
          }
        }))
      }
    }
    gateway.answer("sessions.patch") { call ->
      // A patch may come before the session's first message (a model chosen up front).
      val session = gateway.chat.session(call.required("sessionKey"), call.agentId())
      val params = call.params!!
      val model = call.string("model")
      if (model != null && StandInChat.MODELS.none { it.first == model }) throw StandInGateway.Rejection("INVALID_REQUEST", "unknown model $model")
      val meta = meta(session.key, session.agentId)
      synchronized(session) {
        if (model != null) session.model = model
        if ("displayName" in params) meta.displayName = call.string("displayName")
        if ("label" in params) meta.label = call.string("label")
        call.string("category")?.let { meta.category = it }
        call.boolean("pinned")?.let { meta.pinned = it }
        call.boolean("unread")?.let { meta.unread = it }
        call.boolean("archived")?.let { meta.archived = it }
        call.string("value")?.let { meta.value = it }
        buildJsonObject {
          put("ok", JsonPrimitive(true))
          put("key", JsonPrimitive(session.key))
          put("model", JsonPrimitive(session.model))
        }
      }
    }
    gateway.answer("sessions.delete") { call ->
      val session = call.existing()
      gateway.chat.sessions.remove("${session.agentId}/${session.key}")
      meta.remove("${session.agentId}/${session.key}")
      buildJsonObject { put("ok", JsonPrimitive(true)) }
    }
    gateway.answer("sessions.groups.rename") { call ->
      val category = call.required("category")
      val name = call.required("name")
      val members = group(call.agentId(), category)
      members.forEach { it.category = name }
      buildJsonObject { put("renamed", JsonPrimitive(members.size)) }
    }
    gateway.answer("sessions.groups.delete") { call ->
      val agentId = call.agentId()
      val category = call.required("category")
      val deleted = chatSessions(agentId).filter { meta(it.key, agentId).category == category }.map { it.key }
      deleted.forEach {
        gateway.chat.sessions.remove("$agentId/$it")
        meta.remove("$agentId/$it")
      }
      buildJsonObject { put("deleted", JsonArray(deleted.map(::JsonPrimitive))) }
    }
    gateway.answer("sessions.fork") { call ->
      // The transcript path holds only settled messages here, so settledOnly changes nothing. With
      // an entryId the fork holds the transcript up to that entry.
      val source = call.existing()
      val fork = gateway.chat.session("fork-" + UUID.randomUUID().toString().take(8), source.agentId)
      synchronized(source) {
        val last = call.string("entryId")?.let { source.entries[it] ?: throw StandInGateway.Rejection("NOT_FOUND", "no such entry") }
          ?: source.leaf?.let(source.entries::get)
        generateSequence(last) { it.parentId?.let(source.entries::get) }.toList().reversed().forEach { fork.append(it.role, it.text, null, null, it.parts) }
      }
      meta(fork.key, fork.agentId).apply {
        displayName = meta(source.key, source.agentId).displayName?.let { "$it (fork)" }
        category = meta(source.key, source.agentId).category
      }
      buildJsonObject { put("key", JsonPrimitive(fork.key)) }
    }
    gateway.answer("sessions.reorder") { call ->
      val keys = (call.params?.get("keys") as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
      order[call.agentId()] = keys
      buildJsonObject { put("ok", JsonPrimitive(true)) }
    }
    gateway.answer("sessions.catalog.list") {
      buildJsonObject {
        put("catalogs", buildJsonArray {
          add(buildJsonObject {
            put("id", JsonPrimitive("terminal"))
            put("label", JsonPrimitive("Terminal sessions"))
            put("hosts", buildJsonArray {
              add(buildJsonObject {
                put("id", JsonPrimitive("host-1"))
                put("label", JsonPrimitive("Build host"))
                put("connected", JsonPrimitive(true))
                put("workspaces", buildJsonArray {
                  add(buildJsonObject {
                    put("id", JsonPrimitive("ws-1"))
                    put("label", JsonPrimitive("app"))
                    put("path", JsonPrimitive("/src/app"))
                    put("sessions", JsonArray(catalogSessions.map { (id, title) ->
                      buildJsonObject {
                        put("id", JsonPrimitive(id))
                        put("title", JsonPrimitive(title))
                      }
                    }))
                  })
                })
              })
            })
          })
        })
      }
    }
    gateway.answer("sessions.catalog.continue") { call ->
      val entryId = call.required("entryId")
      val title = catalogSessions[entryId] ?: throw StandInGateway.Rejection("NOT_FOUND", "no such catalog session")
      val session = gateway.chat.session("catalog-$entryId", call.agentId())
      synchronized(session) { if (session.entries.isEmpty()) session.append("user", title, null, null) }
      meta(session.key, session.agentId).displayName = title
      buildJsonObject { put("key", JsonPrimitive(session.key)) }
    }
  }

  private fun group(agentId: String, category: String): List<Meta> =
    chatSessions(agentId).map { meta(it.key, agentId) }.filter { it.category == category }

  private fun StandInGateway.Call.string(name: String): String? = (params?.get(name) as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull

  private fun StandInGateway.Call.boolean(name: String): Boolean? = (params?.get(name) as? JsonPrimitive)?.booleanOrNull

  private fun StandInGateway.Call.required(name: String): String =
    string(name) ?: throw StandInGateway.Rejection("INVALID_REQUEST", "$method needs $name")

  private fun StandInGateway.Call.agentId(): String {
    received += method to (params ?: JsonObject(emptyMap()))
    return string("agentId") ?: StandInChat.DEFAULT_AGENT
  }

  private fun StandInGateway.Call.existing(): StandInChat.Session {
    val key = required("sessionKey")
    return gateway.chat.sessions["${agentId()}/$key"] ?: throw StandInGateway.Rejection("NOT_FOUND", "no session $key")
  }
}

private val sessionStores = java.util.WeakHashMap<StandInGateway, StandInSessions>()

/** Registers the session list methods on this gateway, over its chat (called from its init, after installChat). */
internal fun StandInGateway.installSessions() {
  synchronized(sessionStores) { sessionStores[this] = StandInSessions(this).also { it.install() } }
}

/** This gateway's session list state, for tests that look at what it was sent. */
val StandInGateway.sessions: StandInSessions get() = synchronized(sessionStores) { sessionStores.getValue(this) }
