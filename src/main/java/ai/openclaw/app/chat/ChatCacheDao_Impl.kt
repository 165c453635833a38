/*
 * Gives the ChatCacheDao contract SQL over three cache tables: gateway owners, cached sessions and
 * cached messages. Upserts go through three insert adapters, each built around an INSERT OR
 * REPLACE. Deletes and evictions go through write, and queries through read. Both prepare one
 * statement, bind its arguments with bindAll and close it afterwards. Session rows are turned back
 * into entities by readSessions, and message rows are decoded inline in messages.
 */
package ai.openclaw.app.chat

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * ChatCacheDao of GatewayCacheDatabase: the SQL of ChatCacheDao's annotations with its named
 * arguments bound in order.
 */
@Suppress("ClassName")
class ChatCacheDao_Impl(private val __db: RoomDatabase) : ChatCacheDao {
  /**
   * The entity's agentId goes into the default_agent_id column. OR REPLACE means a gateway has at
   * most one owner row, and the newest upsert wins.
   */
  private val __insertAdapterOfCachedGatewayOwnerEntity = object : EntityInsertAdapter<CachedGatewayOwnerEntity>() {
    override fun createQuery(): String =
      "INSERT OR REPLACE INTO `chat_gateway_owners` (`gateway_id`,`default_agent_id`) VALUES (?,?)"

    override fun bind(statement: SQLiteStatement, entity: CachedGatewayOwnerEntity) {
      statement.bindText(1, entity.gatewayId)
      statement.bindText(2, entity.agentId)
    }
  }

  /**
   * OR REPLACE on the (gateway_id, agent_id, session_key) primary key overwrites an existing
   * session row in full, so every column, including last_accessed_at, takes the new entity's
   * value.
   */
  private val __insertAdapterOfCachedSessionEntity = object : EntityInsertAdapter<CachedSessionEntity>() {
    override fun createQuery(): String =
      "INSERT OR REPLACE INTO `chat_cached_sessions` (`gateway_id`,`agent_id`,`session_key`,`display_name`,`color`,`updated_at_ms`,`status`,`started_at`,`ended_at`,`runtime_ms`,`output_tokens`,`has_run_metadata`,`row_order`,`is_transcript_recent`,`last_accessed_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Parameter positions must match the column list of createQuery one for one. Adding a column
    // to the entity means updating the SQL, this method and readSessions together.
    override fun bind(statement: SQLiteStatement, entity: CachedSessionEntity) {
      statement.bindText(1, entity.gatewayId)
      statement.bindText(2, entity.agentId)
      statement.bindText(3, entity.sessionKey)
      statement.bindTextOrNull(4, entity.displayName)
      statement.bindTextOrNull(5, entity.color)
      statement.bindLongOrNull(6, entity.updatedAtMs)
      statement.bindTextOrNull(7, entity.status)
      statement.bindLongOrNull(8, entity.startedAt)
      statement.bindLongOrNull(9, entity.endedAt)
      statement.bindLongOrNull(10, entity.runtimeMs)
      statement.bindLongOrNull(11, entity.outputTokens)
      statement.bindBoolean(12, entity.hasRunMetadata)
      statement.bindInt(13, entity.rowOrder)
      statement.bindBoolean(14, entity.isTranscriptRecent)
      statement.bindLong(15, entity.lastAccessedAt)
    }
  }

  /**
   * The entity's rowOrder is stored in the message_order column, which messages sorts by.
   */
  private val __insertAdapterOfCachedMessageEntity = object : EntityInsertAdapter<CachedMessageEntity>() {
    override fun createQuery(): String =
      "INSERT OR REPLACE INTO `chat_cached_messages` (`gateway_id`,`agent_id`,`session_key`,`message_order`,`role`,`text_parts_json`,`timestamp_ms`,`idempotency_key`) VALUES (?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: CachedMessageEntity) {
      statement.bindText(1, entity.gatewayId)
      statement.bindText(2, entity.agentId)
      statement.bindText(3, entity.sessionKey)
      statement.bindInt(4, entity.rowOrder)
      statement.bindText(5, entity.role)
      statement.bindText(6, entity.textPartsJson)
      statement.bindLongOrNull(7, entity.timestampMs)
      statement.bindTextOrNull(8, entity.idempotencyKey)
    }
  }

  override suspend fun upsertGatewayOwner(row: CachedGatewayOwnerEntity) = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedGatewayOwnerEntity.insert(_connection, row)
  }

  /**
   * The adapter inserts every row of the list; an empty list writes nothing.
   */
  override suspend fun insertSessions(rows: List<CachedSessionEntity>) = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedSessionEntity.insert(_connection, rows)
  }

  override suspend fun insertMessages(rows: List<CachedMessageEntity>) = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedMessageEntity.insert(_connection, rows)
  }

  /**
   * Drops the cached messages of every agent and session of the gateway, but not its session rows.
   */
  override suspend fun deleteMessages(gatewayId: String) =
    write("DELETE FROM chat_cached_messages WHERE gateway_id = ?", gatewayId)

  override suspend fun deleteSessions(gatewayId: String, agentId: String) =
    write("DELETE FROM chat_cached_sessions WHERE gateway_id = ? AND agent_id = ?", gatewayId, agentId)

  override suspend fun deleteGatewayOwner(gatewayId: String) =
    write("DELETE FROM chat_gateway_owners WHERE gateway_id = ?", gatewayId)

  override suspend fun deleteTranscript(gatewayId: String, agentId: String, sessionKey: String) =
    write(
      "DELETE FROM chat_cached_messages WHERE gateway_id = ? AND agent_id = ? AND session_key = ?",
      gatewayId, agentId, sessionKey,
    )

  override suspend fun deleteSessionRow(gatewayId: String, agentId: String, sessionKey: String) =
    write(
      "DELETE FROM chat_cached_sessions WHERE gateway_id = ? AND agent_id = ? AND session_key = ?",
      gatewayId, agentId, sessionKey,
    )

  /**
   * Deletes the gateway's messages whose (agent, session) has no row in chat_cached_sessions. Run
   * it after a session eviction or delete, or those transcripts stay behind.
   */
  override suspend fun evictGatewayOrphanedTranscripts(gatewayId: String) =
    write(
      "DELETE FROM chat_cached_messages WHERE gateway_id = ? AND NOT EXISTS (SELECT 1 FROM chat_cached_sessions WHERE chat_cached_sessions.gateway_id = chat_cached_messages.gateway_id AND chat_cached_sessions.agent_id = chat_cached_messages.agent_id AND chat_cached_sessions.session_key = chat_cached_messages.session_key)",
      gatewayId,
    )

  /**
   * Ranks all of the gateway's sessions, across every agent, and keeps the first keep. Example
   * with keep 2: A (recent, accessed 5), B (not recent, accessed 9, row 1) and C (not recent,
   * accessed 9, row 3) keep A and B and delete C.
   */
  override suspend fun evictGatewaySessionsBeyond(gatewayId: String, keep: Int) =
    write(
      "DELETE FROM chat_cached_sessions WHERE gateway_id = ? AND (agent_id, session_key) NOT IN (SELECT agent_id, session_key FROM chat_cached_sessions WHERE gateway_id = ? ORDER BY is_transcript_recent DESC, last_accessed_at DESC, row_order ASC LIMIT ?)",
      gatewayId, gatewayId, keep.toLong(),
    )

  /**
   * Deletes only rows of agentId and never keepSessionKey's row. The ranking still spans the whole
   * gateway, so keepSessionKey survives even when it falls outside the first keep. With keep 0,
   * every other session of the agent goes.
   */
  override suspend fun evictSessionsBeyondKeeping(gatewayId: String, agentId: String, keepSessionKey: String, keep: Int) =
    write(
      "DELETE FROM chat_cached_sessions WHERE gateway_id = ? AND agent_id = ? AND session_key != ? AND (agent_id, session_key) NOT IN (SELECT agent_id, session_key FROM chat_cached_sessions WHERE gateway_id = ? ORDER BY is_transcript_recent DESC, last_accessed_at DESC, row_order ASC LIMIT ?)",
      gatewayId, agentId, keepSessionKey, gatewayId, keep.toLong(),
    )

  /**
   * Unlike deleteSessions, this clears the session rows of all agents of the gateway.
   */
  override suspend fun deleteSessionsForGateway(gatewayId: String) =
    write("DELETE FROM chat_cached_sessions WHERE gateway_id = ?", gatewayId)

  /**
   * Null both when the gateway has no owner row (step returns false) and when the stored value is
   * SQL NULL.
   */
  override suspend fun lastDefaultAgentId(gatewayId: String): String? =
    read("SELECT default_agent_id FROM chat_gateway_owners WHERE gateway_id = ?", gatewayId) { statement ->
      if (statement.step() && !statement.isNull(0)) statement.getText(0) else null
    }

  override suspend fun sessions(gatewayId: String, agentId: String): List<CachedSessionEntity> =
    read("SELECT * FROM chat_cached_sessions WHERE gateway_id = ? AND agent_id = ? ORDER BY row_order ASC", gatewayId, agentId) {
      // readSessions steps through all rows, so the list keeps the row_order order of the query.
      readSessions(it)
    }

  override suspend fun session(gatewayId: String, agentId: String, sessionKey: String): CachedSessionEntity? =
    read(
      "SELECT * FROM chat_cached_sessions WHERE gateway_id = ? AND agent_id = ? AND session_key = ?",
      gatewayId, agentId, sessionKey,
    ) { readSessions(it).firstOrNull() }

  /**
   * The result is one past the agent's highest row_order: 0 for an agent with no sessions, 5 when
   * the highest is 4. MAX over no rows gives NULL, which COALESCE turns into -1 before adding 1.
   */
  override suspend fun nextSessionRowOrder(gatewayId: String, agentId: String): Int =
    read(
      "SELECT COALESCE(MAX(row_order), -1) + 1 FROM chat_cached_sessions WHERE gateway_id = ? AND agent_id = ?",
      gatewayId, agentId,
    ) { statement -> if (statement.step()) statement.getInt(0) else 0 }

  /**
   * Column indexes are looked up by name because SELECT * fixes no column order. The lookup throws
   * when a column is missing.
   */
  override suspend fun messages(gatewayId: String, agentId: String, sessionKey: String): List<CachedMessageEntity> =
    read(
      "SELECT * FROM chat_cached_messages WHERE gateway_id = ? AND agent_id = ? AND session_key = ? ORDER BY message_order ASC",
      gatewayId, agentId, sessionKey,
    ) { statement ->
      val gateway = getColumnIndexOrThrow(statement, "gateway_id")
      val agent = getColumnIndexOrThrow(statement, "agent_id")
      val session = getColumnIndexOrThrow(statement, "session_key")
      val order = getColumnIndexOrThrow(statement, "message_order")
      val role = getColumnIndexOrThrow(statement, "role")
      val parts = getColumnIndexOrThrow(statement, "text_parts_json")
      val timestamp = getColumnIndexOrThrow(statement, "timestamp_ms")
      val idempotencyKey = getColumnIndexOrThrow(statement, "idempotency_key")
      // Each step reads one row, in message_order order; no row gives an empty list.
      buildList {
        while (statement.step()) {
          add(
            CachedMessageEntity(
              gatewayId = statement.getText(gateway),
              agentId = statement.getText(agent),
              sessionKey = statement.getText(session),
              rowOrder = statement.getInt(order),
              role = statement.getText(role),
              textPartsJson = statement.getText(parts),
              timestampMs = statement.getLongOrNull(timestamp),
              idempotencyKey = statement.getTextOrNull(idempotencyKey),
            ),
          )
        }
      }
    }

  /**
   * Shared by sessions and session. It expects a statement that is bound but not yet stepped, and
   * reads every remaining row.
   */
  private fun readSessions(statement: SQLiteStatement): List<CachedSessionEntity> {
    val gateway = getColumnIndexOrThrow(statement, "gateway_id")
    val agent = getColumnIndexOrThrow(statement, "agent_id")
    val session = getColumnIndexOrThrow(statement, "session_key")
    val displayName = getColumnIndexOrThrow(statement, "display_name")
    val color = getColumnIndexOrThrow(statement, "color")
    val updatedAtMs = getColumnIndexOrThrow(statement, "updated_at_ms")
    val status = getColumnIndexOrThrow(statement, "status")
    val startedAt = getColumnIndexOrThrow(statement, "started_at")
    val endedAt = getColumnIndexOrThrow(statement, "ended_at")
    val runtimeMs = getColumnIndexOrThrow(statement, "runtime_ms")
    val outputTokens = getColumnIndexOrThrow(statement, "output_tokens")
    val hasRunMetadata = getColumnIndexOrThrow(statement, "has_run_metadata")
    val rowOrder = getColumnIndexOrThrow(statement, "row_order")
    // The two columns added last are read the same way as the others; a null read from getLong
    // would arrive as 0 from SQLite.
    val isTranscriptRecent = getColumnIndexOrThrow(statement, "is_transcript_recent")
    val lastAccessedAt = getColumnIndexOrThrow(statement, "last_accessed_at")
    return buildList {
      while (statement.step()) {
        add(
          CachedSessionEntity(
            gatewayId = statement.getText(gateway),
            agentId = statement.getText(agent),
            sessionKey = statement.getText(session),
            displayName = statement.getTextOrNull(displayName),
            color = statement.getTextOrNull(color),
            updatedAtMs = statement.getLongOrNull(updatedAtMs),
            status = statement.getTextOrNull(status),
            startedAt = statement.getLongOrNull(startedAt),
            endedAt = statement.getLongOrNull(endedAt),
            runtimeMs = statement.getLongOrNull(runtimeMs),
            outputTokens = statement.getLongOrNull(outputTokens),
            hasRunMetadata = statement.getBoolean(hasRunMetadata),
            rowOrder = statement.getInt(rowOrder),
            isTranscriptRecent = statement.getBoolean(isTranscriptRecent),
            lastAccessedAt = statement.getLong(lastAccessedAt),
          ),
        )
      }
    }
  }

  /** Runs one write statement in a transaction, binding text and Long arguments in order. */
  private suspend fun write(sql: String, vararg args: Any) = performSuspending(__db, false, true) { _connection ->
    _connection.prepare(sql).use { statement ->
      bindAll(statement, args)
      // For DELETE one step runs the whole statement; its boolean result is ignored.
      statement.step()
    }
    // Makes the lambda, and so every write-based DAO method, return Unit instead of the step
    // result.
    Unit
  }

  /**
   * Runs on a read-only connection without a transaction. The block gets the statement bound but
   * not stepped and must step itself. The statement is closed once the block returns, so the block
   * must not hand the statement out.
   */
  private suspend fun <R> read(sql: String, vararg args: Any, block: (SQLiteStatement) -> R): R =
    performSuspending(__db, true, false) { _connection ->
      _connection.prepare(sql).use { statement ->
        bindAll(statement, args)
        block(statement)
      }
    }

  /**
   * SQLite parameters are numbered from 1, so argument i goes to index i+1. Only Long binds as an
   * integer; an Int would take the else branch and bind as text, which is why limits are passed as
   * keep.toLong().
   */
  private fun bindAll(statement: SQLiteStatement, args: Array<out Any>) {
    args.forEachIndexed { index, arg ->
      when (arg) {
        is Long -> statement.bindLong(index + 1, arg)
        else -> statement.bindText(index + 1, arg.toString())
      }
    }
  }

  /**
   * Lets nullable entity fields store SQL NULL instead of needing a value.
   */
  private fun SQLiteStatement.bindTextOrNull(index: Int, value: String?) =
    if (value == null) bindNull(index) else bindText(index, value)

  private fun SQLiteStatement.bindLongOrNull(index: Int, value: Long?) =
    if (value == null) bindNull(index) else bindLong(index, value)

  private fun SQLiteStatement.getTextOrNull(index: Int): String? = if (isNull(index)) null else getText(index)

  private fun SQLiteStatement.getLongOrNull(index: Int): Long? = if (isNull(index)) null else getLong(index)

  companion object {
    // This DAO declares no type converters.
    fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
