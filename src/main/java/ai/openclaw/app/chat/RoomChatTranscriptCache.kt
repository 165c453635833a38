/*
 * Caches chat data per gateway in gateway-cache.db through chatCacheDao: the last default agent of
 * each gateway, the session list of each gateway and agent, and the transcript of each session.
 * Every call opens the database through openDatabase first. Multi-step writes run inside one write
 * transaction, using SaveSessionsTransaction, DeleteSessionTransaction, ClearGatewayTransaction or
 * saveTranscriptInTransaction. A message is stored as its role, its text parts as a JSON array of
 * strings, its time and its idempotency key, so any other content is lost on the round trip.
 */
package ai.openclaw.app.chat

import androidx.room3.withWriteTransaction
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * ChatTranscriptCache over gateway-cache.db. A transcript keeps its last
 * MAX_CACHED_MESSAGES_PER_SESSION messages, as their role, text parts, time and idempotency key.
 */
class RoomChatTranscriptCache(
  private val openDatabase: suspend () -> GatewayCacheDatabase,
) : ChatTranscriptCache {
  /**
   * Wraps a database that is already open, so both constructors reach it through openDatabase.
   */
  constructor(database: GatewayCacheDatabase) : this(GatewayDatabaseProvider(database))

  override suspend fun loadLastDefaultAgentId(gatewayId: String): String? =
    openDatabase().chatCacheDao().lastDefaultAgentId(gatewayId)

  override suspend fun saveLastDefaultAgentId(gatewayId: String, agentId: String?) {
    val dao = openDatabase().chatCacheDao()
    // A null agent deletes the owner row, so loadLastDefaultAgentId then returns whatever the DAO
    // gives for a missing row.
    if (agentId == null) {
      dao.deleteGatewayOwner(gatewayId)
    } else {
      dao.upsertGatewayOwner(CachedGatewayOwnerEntity(gatewayId, agentId))
    }
  }

  /**
   * Keeps at most MAX_CACHED_SESSIONS entries, in the order the DAO returns them.
   */
  override suspend fun loadSessions(gatewayId: String, agentId: String): List<ChatSessionEntry> =
    openDatabase().chatCacheDao().sessions(gatewayId, agentId).take(MAX_CACHED_SESSIONS).map { it.toSessionEntry() }

  override suspend fun saveSessions(
    gatewayId: String,
    agentId: String,
    sessions: List<ChatSessionEntry>,
    retainedSessionKey: String?,
  ) {
    val database = openDatabase()
    val transaction = SaveSessionsTransaction(sessions, retainedSessionKey, gatewayId, agentId, database.chatCacheDao())
    // The transaction runs in one write transaction, so a failure leaves the stored sessions as
    // they were.
    database.withWriteTransaction { transaction(this) }
  }

  override suspend fun deleteSession(gatewayId: String, agentId: String, sessionKey: String) {
    val database = openDatabase()
    val transaction = DeleteSessionTransaction(database.chatCacheDao(), gatewayId, agentId, sessionKey)
    database.withWriteTransaction { transaction(this) }
  }

  override suspend fun loadTranscript(gatewayId: String, agentId: String, sessionKey: String): List<ChatMessage>? {
    // A session listed without a cached transcript has no message rows: null, not an empty list.
    val rows = openDatabase().chatCacheDao().messages(gatewayId, agentId, sessionKey)
    return rows.takeIf { it.isNotEmpty() }?.map { it.toMessage() }
  }

  override suspend fun saveTranscript(
    gatewayId: String,
    agentId: String,
    sessionKey: String,
    messages: List<ChatMessage>,
    sessionInfo: ChatSessionEntry?,
  ) {
    val database = openDatabase()
    val dao = database.chatCacheDao()
    // takeLast comes before the indexing, so the oldest kept message gets rowOrder 0. For example,
    // 5 messages with a limit of 3 are stored as messages 3, 4 and 5 with rowOrder 0, 1 and 2.
    // These rows are built before the transaction opens.
    val rows = messages.takeLast(MAX_CACHED_MESSAGES_PER_SESSION).mapIndexed { index, message ->
      message.toCachedMessage(gatewayId, agentId, sessionKey, index)
    }
    database.withWriteTransaction {
      saveTranscriptInTransaction(dao, gatewayId, agentId, sessionKey, rows, sessionInfo)
    }
  }

  override suspend fun clearGateway(gatewayId: String) {
    val database = openDatabase()
    val transaction = ClearGatewayTransaction(database.chatCacheDao(), gatewayId)
    // Removing a gateway's cache rows happens in one write transaction through
    // ClearGatewayTransaction.
    database.withWriteTransaction { transaction(this) }
  }
}

/**
 * Copies each stored session field into the entry unchanged.
 */
internal fun CachedSessionEntity.toSessionEntry(): ChatSessionEntry =
  ChatSessionEntry(
    key = sessionKey,
    displayName = displayName,
    color = color,
    updatedAtMs = updatedAtMs,
    status = status,
    startedAt = startedAt,
    endedAt = endedAt,
    runtimeMs = runtimeMs,
    outputTokens = outputTokens,
    hasRunMetadata = hasRunMetadata,
  )

/**
 * Parts without text are dropped. A message with the text part "hi" and a part with no text stores
 * ["hi"].
 */
internal fun ChatMessage.toCachedMessage(gatewayId: String, agentId: String, sessionKey: String, rowOrder: Int) =
  CachedMessageEntity(
    gatewayId = gatewayId,
    agentId = agentId,
    sessionKey = sessionKey,
    rowOrder = rowOrder,
    role = role,
    textPartsJson = JsonArray(content.mapNotNull { part -> part.text?.let(::JsonPrimitive) }).toString(),
    timestampMs = timestampMs,
    idempotencyKey = idempotencyKey,
  )

/**
 * Each restored part carries only text. jsonPrimitive throws if an element of the stored array is
 * not a primitive.
 */
internal fun CachedMessageEntity.toMessage(): ChatMessage =
  ChatMessage(
    role = role,
    content = Json.parseToJsonElement(textPartsJson).jsonArray.map { ChatMessageContent(text = it.jsonPrimitive.content) },
    timestampMs = timestampMs,
    idempotencyKey = idempotencyKey,
  )
