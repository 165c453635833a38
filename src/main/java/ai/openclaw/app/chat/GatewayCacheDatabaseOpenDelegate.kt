/*
 * Creates, drops and checks the three tables of gateway-cache.db for Room. createAllTables runs on
 * a new file and records the identity hash in room_master_table. onValidateSchema then compares
 * the tables actually on disk with the expected column lists. onOpen starts change tracking each
 * time the database opens, and the pre-migrate hook drops FTS sync triggers.
 */
package ai.openclaw.app.chat

import androidx.room3.RoomOpenDelegate
import androidx.room3.util.TableInfo
import androidx.room3.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Schema version 1 of gateway-cache.db, in the column names of ChatCacheDao's SQL.
 */
internal class GatewayCacheDatabaseOpenDelegate(
  private val database: GatewayCacheDatabase_Impl,
) : RoomOpenDelegate(1, "5513b576f35b53561ee9c4ff72f73d13", "71847df8451632ec269d95316f760e15") {
  override suspend fun createAllTables(connection: SQLiteConnection) {
    // The composite primary key allows one cached session per gateway, agent and session key.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_cached_sessions` (`gateway_id` TEXT NOT NULL, `agent_id` TEXT NOT NULL, `session_key` TEXT NOT NULL, `display_name` TEXT, `color` TEXT, `updated_at_ms` INTEGER, `status` TEXT, `started_at` INTEGER, `ended_at` INTEGER, `runtime_ms` INTEGER, `output_tokens` INTEGER, `has_run_metadata` INTEGER NOT NULL, `row_order` INTEGER NOT NULL, `is_transcript_recent` INTEGER NOT NULL, `last_accessed_at` INTEGER NOT NULL, PRIMARY KEY(`gateway_id`, `agent_id`, `session_key`))")
    // Making message_order the fourth key column allows one cached message per position within a
    // session.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_cached_messages` (`gateway_id` TEXT NOT NULL, `agent_id` TEXT NOT NULL, `session_key` TEXT NOT NULL, `message_order` INTEGER NOT NULL, `role` TEXT NOT NULL, `text_parts_json` TEXT NOT NULL, `timestamp_ms` INTEGER, `idempotency_key` TEXT, PRIMARY KEY(`gateway_id`, `agent_id`, `session_key`, `message_order`))")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_gateway_owners` (`gateway_id` TEXT NOT NULL, `default_agent_id` TEXT NOT NULL, PRIMARY KEY(`gateway_id`))")
    connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
    // The hash written here is the same identity hash passed to the constructor above, so the two
    // must be changed together.
    connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5513b576f35b53561ee9c4ff72f73d13')")
  }

  /**
   * Only the three entity tables are dropped; room_master_table stays.
   */
  override suspend fun dropAllTables(connection: SQLiteConnection) {
    connection.execSQL("DROP TABLE IF EXISTS `chat_cached_sessions`")
    connection.execSQL("DROP TABLE IF EXISTS `chat_cached_messages`")
    connection.execSQL("DROP TABLE IF EXISTS `chat_gateway_owners`")
  }

  override suspend fun onCreate(connection: SQLiteConnection) {
  }

  override suspend fun onOpen(connection: SQLiteConnection) {
    database.initInvalidationTracker(connection)
  }

  override suspend fun onPreMigrate(connection: SQLiteConnection) {
    dropFtsSyncTriggers(connection)
  }

  override suspend fun onPostMigrate(connection: SQLiteConnection) {
  }

  override suspend fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
    // Each entry must match its CREATE TABLE statement above. A nonzero last argument gives the
    // column's place in the composite primary key, and 0 means the column is not in the key.
    val expected = listOf(
      table(
        "chat_cached_sessions",
        column("gateway_id", "TEXT", true, 1),
        column("agent_id", "TEXT", true, 2),
        column("session_key", "TEXT", true, 3),
        column("display_name", "TEXT", false, 0),
        column("color", "TEXT", false, 0),
        column("updated_at_ms", "INTEGER", false, 0),
        column("status", "TEXT", false, 0),
        column("started_at", "INTEGER", false, 0),
        column("ended_at", "INTEGER", false, 0),
        column("runtime_ms", "INTEGER", false, 0),
        column("output_tokens", "INTEGER", false, 0),
        column("has_run_metadata", "INTEGER", true, 0),
        column("row_order", "INTEGER", true, 0),
        column("is_transcript_recent", "INTEGER", true, 0),
        column("last_accessed_at", "INTEGER", true, 0),
      ) to CachedSessionEntity::class,
      table(
        "chat_cached_messages",
        column("gateway_id", "TEXT", true, 1),
        column("agent_id", "TEXT", true, 2),
        column("session_key", "TEXT", true, 3),
        column("message_order", "INTEGER", true, 4),
        column("role", "TEXT", true, 0),
        column("text_parts_json", "TEXT", true, 0),
        column("timestamp_ms", "INTEGER", false, 0),
        column("idempotency_key", "TEXT", false, 0),
      ) to CachedMessageEntity::class,
      table(
        "chat_gateway_owners",
        column("gateway_id", "TEXT", true, 1),
        column("default_agent_id", "TEXT", true, 0),
      ) to CachedGatewayOwnerEntity::class,
    )
    // The first table that differs is reported.
    for ((pair, entity) in expected) {
      val (name, info) = pair
      // The comparison reads the live table's columns. Because the expected table declares empty
      // foreign-key and index sets, the live table must have none either.
      val existing = TableInfo.read(connection, name)
      if (info != existing) {
        return ValidationResult(false, "$name(${entity.qualifiedName}).\n Expected:\n$info\n Found:\n$existing")
      }
    }
    return ValidationResult(true, null)
  }

  /**
   * The default value is null, matching the CREATE statements, which declare no defaults.
   */
  private fun column(name: String, type: String, notNull: Boolean, primaryKeyPosition: Int) =
    name to TableInfo.Column(name, type, notNull, primaryKeyPosition, null, TableInfo.CREATED_FROM_ENTITY)

  private fun table(name: String, vararg columns: Pair<String, TableInfo.Column>) =
    name to TableInfo(name, linkedMapOf(*columns), mutableSetOf(), mutableSetOf())
}
