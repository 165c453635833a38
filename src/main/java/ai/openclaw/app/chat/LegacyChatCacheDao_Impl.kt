/*
 * Implements the legacy cache DAO's three reads by hand over a Room database. Each method passes
 * its SELECT and a row mapper to readAll, which runs the statement on a read-only connection and
 * builds one entity per row. Every field's column is found by name through getColumnIndexOrThrow,
 * so a renamed or missing column throws instead of reading the wrong position. Nullable columns
 * are checked with isNull before they are read, and the others are read directly.
 */
package ai.openclaw.app.chat

import androidx.room3.RoomDatabase
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ClassName")
class LegacyChatCacheDao_Impl(private val __db: RoomDatabase) : LegacyChatCacheDao {
  /**
   * Rows arrive ordered by gatewayId, agentId and rowOrder. A SQL NULL in displayName or
   * updatedAtMs becomes null, while a NULL in a non-null column is not checked here.
   */
  override suspend fun sessions(): List<LegacyCachedSessionEntity> =
    readAll("SELECT * FROM cached_sessions ORDER BY gatewayId, agentId, rowOrder") { statement, column ->
      LegacyCachedSessionEntity(
        gatewayId = statement.getText(column("gatewayId")),
        agentId = statement.getText(column("agentId")),
        sessionKey = statement.getText(column("sessionKey")),
        displayName = column("displayName").let { if (statement.isNull(it)) null else statement.getText(it) },
        updatedAtMs = column("updatedAtMs").let { if (statement.isNull(it)) null else statement.getLong(it) },
        rowOrder = statement.getInt(column("rowOrder")),
      )
    }

  /**
   * Same mapping pattern, ordered down to sessionKey and rowOrder. Only timestampMs and
   * idempotencyKey may come back null.
   */
  override suspend fun messages(): List<CachedMessageEntity> =
    readAll("SELECT * FROM cached_messages ORDER BY gatewayId, agentId, sessionKey, rowOrder") { statement, column ->
      CachedMessageEntity(
        gatewayId = statement.getText(column("gatewayId")),
        agentId = statement.getText(column("agentId")),
        sessionKey = statement.getText(column("sessionKey")),
        rowOrder = statement.getInt(column("rowOrder")),
        role = statement.getText(column("role")),
        textPartsJson = statement.getText(column("textPartsJson")),
        timestampMs = column("timestampMs").let { if (statement.isNull(it)) null else statement.getLong(it) },
        idempotencyKey = column("idempotencyKey").let { if (statement.isNull(it)) null else statement.getText(it) },
      )
    }

  /**
   * This SELECT has no ORDER BY, so the owners come back in whatever order SQLite returns them.
   */
  override suspend fun gatewayOwners(): List<CachedGatewayOwnerEntity> =
    readAll("SELECT * FROM cached_gateway_owners") { statement, column ->
      CachedGatewayOwnerEntity(statement.getText(column("gatewayId")), statement.getText(column("agentId")))
    }

  /** Maps every row of sql; row reads find their column by name. */
  private suspend fun <T> readAll(sql: String, row: (SQLiteStatement, (String) -> Int) -> T): List<T> =
    performSuspending(__db, true, false) { _connection ->
      _connection.prepare(sql).use { statement ->
        buildList { while (statement.step()) add(row(statement) { name -> getColumnIndexOrThrow(statement, name) }) }
      }
    }

  /**
   * Every column here is text or a number, so no type converters are needed and the list is empty.
   */
  companion object {
    fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
