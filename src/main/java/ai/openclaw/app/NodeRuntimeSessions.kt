/*
 * Runs the session list's actions and reads the gateway's session catalogs. Each action builds its
 * params through sessionsRequest, which picks the gateway, sends the call and parses the reply as
 * an object. Most actions then move the chat to its main session if the open session is gone, and
 * reload the first 50 sessions. refreshSessionCatalogs instead turns nested catalog, host,
 * workspace and session arrays into _sessionCatalogs. continueSessionCatalogEntry reloads the list
 * and then opens the returned key.
 */
package ai.openclaw.app

import ai.openclaw.app.chat.ChatSessionPatch
import ai.openclaw.app.ui.SidebarCatalogHost
import ai.openclaw.app.ui.SidebarCatalogWorkspace
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

// The session list's actions (`sessions.*`), sent on the chat's gateway; each reloads the list.

private const val SESSION_LIST_LIMIT = 50

private suspend fun NodeRuntime.sessionsRequest(gatewayStableId: String?, method: String, params: JsonObjectBuilder.() -> Unit): JsonObject {
  // A null id falls back to the gateway of the chat's current snapshot; if that is absent too,
  // null is passed on to requestGatewayBound.
  val gatewayId = gatewayStableId ?: chat.currentSnapshot().gatewayScope?.gatewayId
  val reply = chat.requestGatewayBound(gatewayId, method, buildJsonObject(params).toString())
  // jsonObject throws when the reply is valid JSON but not an object, so every caller may assume
  // an object.
  return Json.parseToJsonElement(reply).jsonObject
}

private fun JsonObjectBuilder.agent(ownerAgentId: String?, chatAgentId: String) {
  // A null or blank owner, e.g. "", sends the chat's own agent id instead.
  put("agentId", JsonPrimitive(ownerAgentId?.takeIf { it.isNotBlank() } ?: chatAgentId))
}

suspend fun NodeRuntime.patchChatSession(patch: ChatSessionPatch) {
  sessionsRequest(null, "sessions.patch") {
    put("sessionKey", JsonPrimitive(patch.key))
    agent(patch.ownerAgentId, chat.agentId.value)
    patch.archived?.let { put("archived", JsonPrimitive(it)) }
    // clearDisplayName wins over displayName and sends an explicit JSON null, so the key is
    // present; with neither, the key is left out and the field stays unchanged.
    if (patch.clearDisplayName) put("displayName", JsonPrimitive(null as String?)) else patch.displayName?.let { put("displayName", JsonPrimitive(it)) }
    patch.category?.let { put("category", JsonPrimitive(it)) }
    patch.pinned?.let { put("pinned", JsonPrimitive(it)) }
    patch.unread?.let { put("unread", JsonPrimitive(it)) }
    if (patch.clearLabel) put("label", JsonPrimitive(null as String?)) else patch.label?.let { put("label", JsonPrimitive(it)) }
    patch.value?.let { put("value", JsonPrimitive(it)) }
  }
  // An archived open session leaves the list, so the chat goes back to the main session.
  if (patch.archived == true && patch.key == chat.sessionKey.value) chat.selectSession(chat.mainSessionKey)
  // The reload comes after any change of selection, so the list is fetched with the open session
  // already settled.
  chat.fetchSessions(SESSION_LIST_LIMIT)
}

suspend fun NodeRuntime.deleteChatSession(sessionKey: String, ownerAgentId: String?) {
  sessionsRequest(null, "sessions.delete") {
    put("sessionKey", JsonPrimitive(sessionKey))
    agent(ownerAgentId, chat.agentId.value)
  }
  // Deleting the open session would leave the chat on a key that no longer exists.
  if (sessionKey == chat.sessionKey.value) chat.selectSession(chat.mainSessionKey)
  chat.fetchSessions(SESSION_LIST_LIMIT)
}

/** Deletes every session of the group [category]; its open session closes. */
suspend fun NodeRuntime.deleteChatSessionGroup(category: String, gatewayStableId: String?) {
  val reply = sessionsRequest(gatewayStableId, "sessions.groups.delete") {
    put("category", JsonPrimitive(category))
    agent(null, chat.agentId.value)
  }
  // A missing array gives an empty list, and non-primitive or null entries are skipped, so only
  // string-like keys are compared.
  val deleted = (reply["deleted"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
  if (chat.sessionKey.value in deleted) chat.selectSession(chat.mainSessionKey)
  chat.fetchSessions(SESSION_LIST_LIMIT)
}

suspend fun NodeRuntime.renameChatSessionGroup(name: String, next: String, gatewayStableId: String?) {
  sessionsRequest(gatewayStableId, "sessions.groups.rename") {
    put("category", JsonPrimitive(name))
    put("name", JsonPrimitive(next))
    agent(null, chat.agentId.value)
  }
  chat.fetchSessions(SESSION_LIST_LIMIT)
}

/**
 * Copies a session (up to its entry [entryId], when given) into a new one and returns its key.
 * While the parent still runs, only its settled messages are copied.
 */
suspend fun NodeRuntime.forkChatSession(sourceKey: String, ownerAgentId: String?, parentHasActiveRun: Boolean, entryId: String? = null): String? {
  val reply = sessionsRequest(null, "sessions.fork") {
    put("sessionKey", JsonPrimitive(sourceKey))
    agent(ownerAgentId, chat.agentId.value)
    // Sent as true or false on every fork, never left out.
    put("settledOnly", JsonPrimitive(parentHasActiveRun))
    entryId?.let { put("entryId", JsonPrimitive(it)) }
  }
  chat.fetchSessions(SESSION_LIST_LIMIT)
  // Null when the reply has no usable key; the list is reloaded either way.
  return (reply["key"] as? JsonPrimitive)?.contentOrNull
}

/**
 * Moves a session [delta] places among the sessions of its group (`sessions.reorder` with the
 * whole list's new order).
 */
suspend fun NodeRuntime.moveChatSession(sessionKey: String, delta: Int) {
  val sessions = chat.sessions.value
  // An unknown key returns without a request.
  val session = sessions.firstOrNull { it.key == sessionKey } ?: return
  val peers = sessions.filter { it.category == session.category }
  val from = peers.indexOf(session)
  // Peers keep the list order, and the target is clamped. Moving the first peer up, or the last
  // one down, gives to == from, so no request is sent.
  val to = (from + delta).coerceIn(0, peers.lastIndex)
  if (to == from) return
  val keys = sessions.map { it.key }.toMutableList()
  keys.remove(sessionKey)
  // Before the peer it passes when moving up, after it when moving down.
  val anchor = keys.indexOf(peers[to].key)
  // With [a(X), b(Y), c(X), d(X)], moving d by -1 gives peers [a,c,d] and to 1. Keys become
  // [a,b,c], anchor is c at 2, and d goes in at 2: [a,b,d,c]. Moving a by +1 gives [b,c,a,d].
  keys.add(if (delta < 0) anchor else anchor + 1, sessionKey)
  sessionsRequest(null, "sessions.reorder") {
    put("keys", JsonArray(keys.map(::JsonPrimitive)))
    agent(null, chat.agentId.value)
  }
  chat.fetchSessions(SESSION_LIST_LIMIT)
}

/** Loads the gateway's session catalogs (`sessions.catalog.list`). */
suspend fun NodeRuntime.refreshSessionCatalogs() {
  val reply = sessionsRequest(null, "sessions.catalog.list") {}
  // Entries at every level that are not objects or have no id are dropped, and labels fall back to
  // the id.
  _sessionCatalogs.value = (reply["catalogs"] as? JsonArray).orEmpty().mapNotNull { element ->
    val catalog = element as? JsonObject ?: return@mapNotNull null
    val catalogId = catalog.text("id") ?: return@mapNotNull null
    SessionCatalog(
      id = catalogId,
      label = catalog.text("label") ?: catalogId,
      hosts = (catalog["hosts"] as? JsonArray).orEmpty().mapNotNull hosts@{ hostElement ->
        val host = hostElement as? JsonObject ?: return@hosts null
        val hostId = host.text("id") ?: return@hosts null
        SidebarCatalogHost(
          stableId = hostId,
          label = host.text("label") ?: hostId,
          connected = (host["connected"] as? JsonPrimitive)?.booleanOrNull ?: false,
          errorText = host.text("error"),
          workspaces = (host["workspaces"] as? JsonArray).orEmpty().mapNotNull workspaces@{ workspaceElement ->
            val workspace = workspaceElement as? JsonObject ?: return@workspaces null
            val workspaceId = workspace.text("id") ?: return@workspaces null
            SidebarCatalogWorkspace(
              stableId = workspaceId,
              label = workspace.text("label") ?: workspaceId,
              path = workspace.text("path"),
              sessions = (workspace["sessions"] as? JsonArray).orEmpty().mapNotNull sessions@{ sessionElement ->
                val session = sessionElement as? JsonObject ?: return@sessions null
                // A session without an id is dropped; its title falls back to the id.
                SessionCatalogEntry(
                  id = session.text("id") ?: return@sessions null,
                  catalogId = catalogId,
                  hostStableId = hostId,
                  title = session.text("title") ?: session.text("id").orEmpty(),
                  updatedAtMs = (session["updatedAt"] as? JsonPrimitive)?.longOrNull,
                )
              },
            )
          },
          canLoadMore = (host["hasMore"] as? JsonPrimitive)?.booleanOrNull ?: false,
        )
      },
    )
  }
}

/** Continues a catalog session as a chat session (`sessions.catalog.continue`) and opens it; true once opened. */
suspend fun NodeRuntime.continueSessionCatalogEntry(entry: SessionCatalogEntry): Boolean {
  val reply = sessionsRequest(null, "sessions.catalog.continue") {
    put("catalogId", JsonPrimitive(entry.catalogId))
    put("hostId", JsonPrimitive(entry.hostStableId))
    put("entryId", JsonPrimitive(entry.id))
    agent(null, chat.agentId.value)
  }
  // Without a key it returns false before any reload or selection.
  val key = (reply["key"] as? JsonPrimitive)?.contentOrNull ?: return false
  // Reloading first means the key being opened is already in the list.
  chat.fetchSessions(SESSION_LIST_LIMIT)
  chat.selectSession(key)
  return true
}

/**
 * Numbers and booleans give their text; JSON null, objects, arrays and absent fields give null.
 */
private fun JsonObject.text(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull
