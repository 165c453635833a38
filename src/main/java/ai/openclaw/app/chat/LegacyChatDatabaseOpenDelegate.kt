/*
 * Defines the Room schema for the legacy chat database: it creates and drops the tables, and it
 * checks that an existing file matches the expected layout. The database calls createAllTables for
 * a fresh file and dropAllTables when tables are rebuilt. Each time a connection opens, onOpen
 * passes it to the owning database's invalidation tracker. onValidateSchema rebuilds the expected
 * column and index metadata for each table and compares it with what SQLite reports. The expected
 * metadata must stay in step with the CREATE statements, so a change to one without the other
 * fails validation.
 */
package ai.openclaw.app.chat

import androidx.room3.RoomOpenDelegate
import androidx.room3.util.TableInfo
import androidx.room3.util.TableInfo.Companion.read
import androidx.room3.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Passes schema version 8 and two identity hash strings to RoomOpenDelegate; the first hash must
 * match the one written into room_master_table below. The database reference is kept only so that
 * onOpen can set up invalidation tracking.
 */
internal class LegacyChatDatabaseOpenDelegate(val database: LegacyChatDatabase_Impl) : RoomOpenDelegate(8, "86dd7931239ac73b6fabb4901ca5df43", "da7d50af5df553fa6b99342f3e7205f7") {
  override suspend fun createAllTables(connection: SQLiteConnection) {
    // The key is the triple gatewayId, agentId and sessionKey, so the same sessionKey can exist
    // once for each gateway and agent pair; rowOrder is required but is not part of the key.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_sessions` (`gatewayId` TEXT NOT NULL, `agentId` TEXT NOT NULL, `sessionKey` TEXT NOT NULL, `displayName` TEXT, `updatedAtMs` INTEGER, `rowOrder` INTEGER NOT NULL, PRIMARY KEY(`gatewayId`, `agentId`, `sessionKey`))")
    // Adding rowOrder to the session triple as the fourth key column lets one session hold many
    // messages, one per rowOrder value; a second insert with the same four values conflicts.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_messages` (`gatewayId` TEXT NOT NULL, `agentId` TEXT NOT NULL, `sessionKey` TEXT NOT NULL, `rowOrder` INTEGER NOT NULL, `role` TEXT NOT NULL, `textPartsJson` TEXT NOT NULL, `timestampMs` INTEGER, `idempotencyKey` TEXT, PRIMARY KEY(`gatewayId`, `agentId`, `sessionKey`, `rowOrder`))")
    // Commands are keyed by a single text id; lastError, gatedEpoch and ownerAgentId are the only
    // nullable columns.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox_commands` (`id` TEXT NOT NULL, `gatewayId` TEXT NOT NULL, `sessionKey` TEXT NOT NULL, `text` TEXT NOT NULL, `thinkingLevel` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `status` TEXT NOT NULL, `retryCount` INTEGER NOT NULL, `lastError` TEXT, `gatedEpoch` INTEGER, `ownerAgentId` TEXT, PRIMARY KEY(`id`))")
    // commandId has no foreign key constraint, so deleting a command does not remove its
    // attachments at the SQLite level.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox_attachments` (`id` TEXT NOT NULL, `commandId` TEXT NOT NULL, `position` INTEGER NOT NULL, `type` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `fileName` TEXT NOT NULL, `durationMs` INTEGER, `byteLength` INTEGER NOT NULL, PRIMARY KEY(`id`))")
    // This non-unique index speeds up lookups by commandId; onValidateSchema expects exactly this
    // name and column.
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_attachments_commandId` ON `outbox_attachments` (`commandId`)")
    // Chunks are keyed by attachment and chunkIndex, so each attachment holds at most one chunk
    // per index; bytes is a required BLOB.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox_attachment_chunks` (`attachmentId` TEXT NOT NULL, `chunkIndex` INTEGER NOT NULL, `bytes` BLOB NOT NULL, PRIMARY KEY(`attachmentId`, `chunkIndex`))")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `composer_send_admissions` (`id` TEXT NOT NULL, `gatewayId` TEXT NOT NULL, `ownerAgentId` TEXT NOT NULL, `sessionKey` TEXT NOT NULL, PRIMARY KEY(`id`))")
    // gatewayId alone is the key, so each gateway maps to at most one agentId.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_gateway_owners` (`gatewayId` TEXT NOT NULL, `agentId` TEXT NOT NULL, PRIMARY KEY(`gatewayId`))")
    // room_master_table stores the identity hash that Room compares against the one passed to the
    // constructor.
    connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
    // The fixed id 42 together with INSERT OR REPLACE keeps a single row; running the method again
    // overwrites that row rather than adding another.
    connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '86dd7931239ac73b6fabb4901ca5df43')")
  }

  /**
   * Drops the seven entity tables but leaves room_master_table in place; SQLite drops the
   * commandId index along with its table.
   */
  override suspend fun dropAllTables(connection: SQLiteConnection) {
    connection.execSQL("DROP TABLE IF EXISTS `cached_sessions`")
    connection.execSQL("DROP TABLE IF EXISTS `cached_messages`")
    connection.execSQL("DROP TABLE IF EXISTS `outbox_commands`")
    connection.execSQL("DROP TABLE IF EXISTS `outbox_attachments`")
    connection.execSQL("DROP TABLE IF EXISTS `outbox_attachment_chunks`")
    connection.execSQL("DROP TABLE IF EXISTS `composer_send_admissions`")
    connection.execSQL("DROP TABLE IF EXISTS `cached_gateway_owners`")
  }

  /**
   * Nothing is seeded after creation.
   */
  override suspend fun onCreate(connection: SQLiteConnection) {
  }

  /**
   * Called on every open, not only after creation, so tracking covers new and existing files
   * alike.
   */
  override suspend fun onOpen(connection: SQLiteConnection) {
    database.initInvalidationTracker(connection)
  }

  /**
   * Runs before migrations so that leftover FTS sync triggers cannot fire while tables are
   * altered.
   */
  override suspend fun onPreMigrate(connection: SQLiteConnection) {
    dropFtsSyncTriggers(connection)
  }

  /**
   * No work is needed after migrations.
   */
  override suspend fun onPostMigrate(connection: SQLiteConnection) {
  }

  /**
   * Checks the tables in a fixed order: for each one it builds the expected TableInfo, reads the
   * live one and returns on the first mismatch. Column arguments are name, type, notNull, primary
   * key position (0 means not in the key) and default value. For example, cached_sessions lists
   * gatewayId, agentId and sessionKey at positions 1, 2 and 3.
   */
  override suspend fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
    val _columnsCachedSessions = mutableMapOf<String, TableInfo.Column>()
    _columnsCachedSessions.put("gatewayId", TableInfo.Column("gatewayId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedSessions.put("agentId", TableInfo.Column("agentId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedSessions.put("sessionKey", TableInfo.Column("sessionKey", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedSessions.put("displayName", TableInfo.Column("displayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedSessions.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    // Unlike in cached_messages, rowOrder here has position 0 because it is not part of the key.
    _columnsCachedSessions.put("rowOrder", TableInfo.Column("rowOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysCachedSessions = mutableSetOf<TableInfo.ForeignKey>()
    val _indicesCachedSessions = mutableSetOf<TableInfo.Index>()
    val _infoCachedSessions = TableInfo("cached_sessions", _columnsCachedSessions, _foreignKeysCachedSessions, _indicesCachedSessions)
    // read queries SQLite for the current columns, foreign keys and indices of the named table.
    val _existingCachedSessions = read(connection, "cached_sessions")
    // A mismatch ends validation at once, so later tables are not inspected; the message shows the
    // expected and found layouts side by side.
    if (!_infoCachedSessions.equals(_existingCachedSessions)) {
      return RoomOpenDelegate.ValidationResult(false, "cached_sessions(ai.openclaw.app.chat.LegacyCachedSessionEntity).\n Expected:\n${_infoCachedSessions}\n Found:\n${_existingCachedSessions}")
    }
    val _columnsCachedMessages = mutableMapOf<String, TableInfo.Column>()
    _columnsCachedMessages.put("gatewayId", TableInfo.Column("gatewayId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedMessages.put("agentId", TableInfo.Column("agentId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedMessages.put("sessionKey", TableInfo.Column("sessionKey", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
    // Position 4 makes rowOrder the last key column, matching PRIMARY KEY(gatewayId, agentId,
    // sessionKey, rowOrder).
    _columnsCachedMessages.put("rowOrder", TableInfo.Column("rowOrder", "INTEGER", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedMessages.put("role", TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedMessages.put("textPartsJson", TableInfo.Column("textPartsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedMessages.put("timestampMs", TableInfo.Column("timestampMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCachedMessages.put("idempotencyKey", TableInfo.Column("idempotencyKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysCachedMessages = mutableSetOf<TableInfo.ForeignKey>()
    val _indicesCachedMessages = mutableSetOf<TableInfo.Index>()
    val _infoCachedMessages = TableInfo("cached_messages", _columnsCachedMessages, _foreignKeysCachedMessages, _indicesCachedMessages)
    val _existingCachedMessages = read(connection, "cached_messages")
    if (!_infoCachedMessages.equals(_existingCachedMessages)) {
      return RoomOpenDelegate.ValidationResult(false, "cached_messages(ai.openclaw.app.chat.CachedMessageEntity).\n Expected:\n${_infoCachedMessages}\n Found:\n${_existingCachedMessages}")
    }
    val _columnsOutboxCommands = mutableMapOf<String, TableInfo.Column>()
    // A key position of 1 with no other keyed columns marks id as the sole primary key.
    _columnsOutboxCommands.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxCommands.put("gatewayId", TableInfo.Column("gatewayId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxCommands.put("sessionKey", TableInfo.Column("sessionKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxCommands.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxCommands.put("thinkingLevel", TableInfo.Column("thinkingLevel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxCommands.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxCommands.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxCommands.put("retryCount", TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    // The three nullable columns are declared with notNull set to false, matching the CREATE
    // statement.
    _columnsOutboxCommands.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxCommands.put("gatedEpoch", TableInfo.Column("gatedEpoch", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxCommands.put("ownerAgentId", TableInfo.Column("ownerAgentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysOutboxCommands = mutableSetOf<TableInfo.ForeignKey>()
    val _indicesOutboxCommands = mutableSetOf<TableInfo.Index>()
    val _infoOutboxCommands = TableInfo("outbox_commands", _columnsOutboxCommands, _foreignKeysOutboxCommands, _indicesOutboxCommands)
    val _existingOutboxCommands = read(connection, "outbox_commands")
    if (!_infoOutboxCommands.equals(_existingOutboxCommands)) {
      return RoomOpenDelegate.ValidationResult(false, "outbox_commands(ai.openclaw.app.chat.OutboxCommandEntity).\n Expected:\n${_infoOutboxCommands}\n Found:\n${_existingOutboxCommands}")
    }
    val _columnsOutboxAttachments = mutableMapOf<String, TableInfo.Column>()
    _columnsOutboxAttachments.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxAttachments.put("commandId", TableInfo.Column("commandId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxAttachments.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxAttachments.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxAttachments.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxAttachments.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxAttachments.put("durationMs", TableInfo.Column("durationMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxAttachments.put("byteLength", TableInfo.Column("byteLength", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysOutboxAttachments = mutableSetOf<TableInfo.ForeignKey>()
    val _indicesOutboxAttachments = mutableSetOf<TableInfo.Index>()
    // The expected index must match the created one in name, uniqueness (false), column list and
    // ASC order; a change to either side alone fails validation.
    _indicesOutboxAttachments.add(TableInfo.Index("index_outbox_attachments_commandId", false, listOf("commandId"), listOf("ASC")))
    val _infoOutboxAttachments = TableInfo("outbox_attachments", _columnsOutboxAttachments, _foreignKeysOutboxAttachments, _indicesOutboxAttachments)
    val _existingOutboxAttachments = read(connection, "outbox_attachments")
    if (!_infoOutboxAttachments.equals(_existingOutboxAttachments)) {
      return RoomOpenDelegate.ValidationResult(false, "outbox_attachments(ai.openclaw.app.chat.OutboxAttachmentEntity).\n Expected:\n${_infoOutboxAttachments}\n Found:\n${_existingOutboxAttachments}")
    }
    val _columnsOutboxAttachmentChunks = mutableMapOf<String, TableInfo.Column>()
    _columnsOutboxAttachmentChunks.put("attachmentId", TableInfo.Column("attachmentId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    // Positions 1 and 2 match PRIMARY KEY(attachmentId, chunkIndex).
    _columnsOutboxAttachmentChunks.put("chunkIndex", TableInfo.Column("chunkIndex", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
    // The type must read back as BLOB to match the BLOB NOT NULL column.
    _columnsOutboxAttachmentChunks.put("bytes", TableInfo.Column("bytes", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysOutboxAttachmentChunks = mutableSetOf<TableInfo.ForeignKey>()
    val _indicesOutboxAttachmentChunks = mutableSetOf<TableInfo.Index>()
    val _infoOutboxAttachmentChunks = TableInfo("outbox_attachment_chunks", _columnsOutboxAttachmentChunks, _foreignKeysOutboxAttachmentChunks, _indicesOutboxAttachmentChunks)
    val _existingOutboxAttachmentChunks = read(connection, "outbox_attachment_chunks")
    if (!_infoOutboxAttachmentChunks.equals(_existingOutboxAttachmentChunks)) {
      return RoomOpenDelegate.ValidationResult(false, "outbox_attachment_chunks(ai.openclaw.app.chat.OutboxAttachmentChunkEntity).\n Expected:\n${_infoOutboxAttachmentChunks}\n Found:\n${_existingOutboxAttachmentChunks}")
    }
    val _columnsComposerSendAdmissions = mutableMapOf<String, TableInfo.Column>()
    // id alone forms the key; the remaining three columns are required but not keyed.
    _columnsComposerSendAdmissions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsComposerSendAdmissions.put("gatewayId", TableInfo.Column("gatewayId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsComposerSendAdmissions.put("ownerAgentId", TableInfo.Column("ownerAgentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsComposerSendAdmissions.put("sessionKey", TableInfo.Column("sessionKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysComposerSendAdmissions = mutableSetOf<TableInfo.ForeignKey>()
    val _indicesComposerSendAdmissions = mutableSetOf<TableInfo.Index>()
    val _infoComposerSendAdmissions = TableInfo("composer_send_admissions", _columnsComposerSendAdmissions, _foreignKeysComposerSendAdmissions, _indicesComposerSendAdmissions)
    val _existingComposerSendAdmissions = read(connection, "composer_send_admissions")
    if (!_infoComposerSendAdmissions.equals(_existingComposerSendAdmissions)) {
      return RoomOpenDelegate.ValidationResult(false, "composer_send_admissions(ai.openclaw.app.chat.ComposerSendAdmissionEntity).\n Expected:\n${_infoComposerSendAdmissions}\n Found:\n${_existingComposerSendAdmissions}")
    }
    val _columnsCachedGatewayOwners = mutableMapOf<String, TableInfo.Column>()
    _columnsCachedGatewayOwners.put("gatewayId", TableInfo.Column("gatewayId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    // agentId is required and not keyed, so a gateway's owner can be replaced while the gatewayId
    // key stays the same.
    _columnsCachedGatewayOwners.put("agentId", TableInfo.Column("agentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysCachedGatewayOwners = mutableSetOf<TableInfo.ForeignKey>()
    val _indicesCachedGatewayOwners = mutableSetOf<TableInfo.Index>()
    val _infoCachedGatewayOwners = TableInfo("cached_gateway_owners", _columnsCachedGatewayOwners, _foreignKeysCachedGatewayOwners, _indicesCachedGatewayOwners)
    val _existingCachedGatewayOwners = read(connection, "cached_gateway_owners")
    if (!_infoCachedGatewayOwners.equals(_existingCachedGatewayOwners)) {
      return RoomOpenDelegate.ValidationResult(false, "cached_gateway_owners(ai.openclaw.app.chat.CachedGatewayOwnerEntity).\n Expected:\n${_infoCachedGatewayOwners}\n Found:\n${_existingCachedGatewayOwners}")
    }
    // Reached only when all seven tables match their expected layouts.
    return RoomOpenDelegate.ValidationResult(true, null)
  }
}
