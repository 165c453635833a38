/*
 * Creates, drops and checks the SQLite schema of the client-state database through Room, covering
 * six tables: outbox commands, their attachments and attachment chunks, composer send admissions,
 * key/value metadata, and gateway removals. Room calls createAllTables on a fresh file and
 * dropAllTables when it rebuilds one. It calls onOpen once the connection is ready and
 * onPreMigrate before migrations run. onValidateSchema compares each live table against the shape
 * built here and reports the first mismatch. The CREATE statements and the expected shapes in
 * onValidateSchema must describe the same columns, or validation fails on the next open.
 */
package ai.openclaw.app.chat

import androidx.room3.RoomOpenDelegate
import androidx.room3.util.TableInfo
import androidx.room3.util.TableInfo.Companion.read
import androidx.room3.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Passes Room the schema version 1 and two identity hash strings. The first string must match the
 * value that createAllTables writes into room_master_table, because Room compares them on open to
 * detect a changed schema.
 */
internal class ClientStateDatabaseOpenDelegate(
  private val database: ClientStateDatabase_Impl,
) : RoomOpenDelegate(1, "924cec9afdb455dced2592399a08f5da", "fa858b21d5267fd9776f5b61a5f16632") {
  /**
   * Every statement uses IF NOT EXISTS, so running it against a file that already has some of
   * these tables leaves those tables as they are.
   */
  override suspend fun createAllTables(connection: SQLiteConnection) {
    // Only lastError, gatedEpoch and ownerAgentId lack NOT NULL. These three are the only columns
    // that onValidateSchema marks as nullable for this table.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox_commands` (`id` TEXT NOT NULL, `gatewayId` TEXT NOT NULL, `sessionKey` TEXT NOT NULL, `text` TEXT NOT NULL, `thinkingLevel` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `status` TEXT NOT NULL, `retryCount` INTEGER NOT NULL, `lastError` TEXT, `gatedEpoch` INTEGER, `ownerAgentId` TEXT, PRIMARY KEY(`id`))")
    // commandId holds a command id as plain TEXT with no foreign key declared. Keeping attachment
    // rows in step with their command rows depends on the code that writes them.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox_attachments` (`id` TEXT NOT NULL, `commandId` TEXT NOT NULL, `position` INTEGER NOT NULL, `type` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `fileName` TEXT NOT NULL, `durationMs` INTEGER, `byteLength` INTEGER NOT NULL, PRIMARY KEY(`id`))")
    // This index lets lookups of attachments by commandId avoid a full table scan.
    // onValidateSchema expects it under this exact name, as non-unique and ascending.
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_attachments_commandId` ON `outbox_attachments` (`commandId`)")
    // The composite key allows one row per chunkIndex within each attachmentId. For example,
    // attachment A can have chunks (A,0) and (A,1), but a second (A,0) conflicts with the primary
    // key.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox_attachment_chunks` (`attachmentId` TEXT NOT NULL, `chunkIndex` INTEGER NOT NULL, `bytes` BLOB NOT NULL, PRIMARY KEY(`attachmentId`, `chunkIndex`))")
    // Unlike outbox_commands, ownerAgentId is NOT NULL here, so an admission row always carries an
    // owner.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `composer_send_admissions` (`id` TEXT NOT NULL, `gatewayId` TEXT NOT NULL, `ownerAgentId` TEXT NOT NULL, `sessionKey` TEXT NOT NULL, PRIMARY KEY(`id`))")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `client_state_metadata` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
    // gatewayId is the primary key, so each gateway has at most one removal phase row at a time.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `gateway_removals` (`gatewayId` TEXT NOT NULL, `phase` TEXT NOT NULL, PRIMARY KEY(`gatewayId`))")
    // Room reads this bookkeeping table on later opens to compare the stored identity hash with
    // the one passed to the constructor.
    connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
    // INSERT OR REPLACE keeps a single row under this id. Re-running the statement overwrites the
    // stored hash rather than adding a second row.
    connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '924cec9afdb455dced2592399a08f5da')")
  }

  /**
   * This drops the six entity tables but not room_master_table. A rebuild then recreates the
   * tables through createAllTables, which replaces the stored hash.
   */
  override suspend fun dropAllTables(connection: SQLiteConnection) {
    connection.execSQL("DROP TABLE IF EXISTS `outbox_commands`")
    connection.execSQL("DROP TABLE IF EXISTS `outbox_attachments`")
    connection.execSQL("DROP TABLE IF EXISTS `outbox_attachment_chunks`")
    connection.execSQL("DROP TABLE IF EXISTS `composer_send_admissions`")
    connection.execSQL("DROP TABLE IF EXISTS `client_state_metadata`")
    connection.execSQL("DROP TABLE IF EXISTS `gateway_removals`")
  }

  /**
   * Intentionally empty: no extra setup runs when the database file is first created.
   */
  override suspend fun onCreate(connection: SQLiteConnection) {
  }

  /**
   * Hands the open connection to the database object so it can start its invalidation tracker,
   * which Room uses to tell observers that tables changed.
   */
  override suspend fun onOpen(connection: SQLiteConnection) {
    database.initInvalidationTracker(connection)
  }

  /**
   * Runs before any migration and removes FTS sync triggers that Room may have installed, so a
   * migration does not run into them.
   */
  override suspend fun onPreMigrate(connection: SQLiteConnection) {
    dropFtsSyncTriggers(connection)
  }

  /**
   * Intentionally empty: no extra work runs after migrations finish.
   */
  override suspend fun onPostMigrate(connection: SQLiteConnection) {
  }

  /**
   * Each block below builds the expected TableInfo and reads the live one with read. On the first
   * table that differs, the method returns a failure whose message shows both shapes, so later
   * tables are not checked. It returns success only when all six tables match.
   */
  override suspend fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
    val _columnsOutboxCommands: MutableMap<String, TableInfo.Column> = linkedMapOf()
    // The Column arguments are name, SQL type, not-null flag, position in the primary key (0 means
    // not part of it), default value and origin. Here id is the sole key column at position 1.
    _columnsOutboxCommands.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxCommands.put("gatewayId", TableInfo.Column("gatewayId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxCommands.put("sessionKey", TableInfo.Column("sessionKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxCommands.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxCommands.put("thinkingLevel", TableInfo.Column("thinkingLevel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxCommands.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxCommands.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxCommands.put("retryCount", TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    // false marks lastError as nullable, matching the column's lack of NOT NULL in
    // createAllTables.
    _columnsOutboxCommands.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxCommands.put("gatedEpoch", TableInfo.Column("gatedEpoch", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxCommands.put("ownerAgentId", TableInfo.Column("ownerAgentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    // The foreign key and index sets stay empty for this table, so the live table must also have
    // no foreign keys or indices to compare equal.
    val _foreignKeysOutboxCommands: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesOutboxCommands: MutableSet<TableInfo.Index> = mutableSetOf()
    val _infoOutboxCommands: TableInfo = TableInfo("outbox_commands", _columnsOutboxCommands, _foreignKeysOutboxCommands, _indicesOutboxCommands)
    val _existingOutboxCommands: TableInfo = read(connection, "outbox_commands")
    // equals compares the table name, columns, foreign keys and indices. Any column added in
    // createAllTables without a matching put here makes this check fail.
    if (!_infoOutboxCommands.equals(_existingOutboxCommands)) {
      return ValidationResult(false, "outbox_commands(ai.openclaw.app.chat.OutboxCommandEntity).\n Expected:\n${_infoOutboxCommands}\n Found:\n${_existingOutboxCommands}")
    }
    val _columnsOutboxAttachments: MutableMap<String, TableInfo.Column> = linkedMapOf()
    _columnsOutboxAttachments.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxAttachments.put("commandId", TableInfo.Column("commandId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxAttachments.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxAttachments.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxAttachments.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxAttachments.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxAttachments.put("durationMs", TableInfo.Column("durationMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxAttachments.put("byteLength", TableInfo.Column("byteLength", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysOutboxAttachments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesOutboxAttachments: MutableSet<TableInfo.Index> = mutableSetOf()
    // The non-unique, ascending index on commandId must exist under this name, so dropping or
    // renaming the CREATE INDEX statement fails validation.
    _indicesOutboxAttachments.add(TableInfo.Index("index_outbox_attachments_commandId", false, listOf("commandId"),
        listOf("ASC")))
    val _infoOutboxAttachments: TableInfo = TableInfo("outbox_attachments", _columnsOutboxAttachments, _foreignKeysOutboxAttachments, _indicesOutboxAttachments)
    val _existingOutboxAttachments: TableInfo = read(connection, "outbox_attachments")
    if (!_infoOutboxAttachments.equals(_existingOutboxAttachments)) {
      return ValidationResult(false, "outbox_attachments(ai.openclaw.app.chat.OutboxAttachmentEntity).\n Expected:\n${_infoOutboxAttachments}\n Found:\n${_existingOutboxAttachments}")
    }
    val _columnsOutboxAttachmentChunks: MutableMap<String, TableInfo.Column> = linkedMapOf()
    // Key positions 1 and 2 reproduce the order in PRIMARY KEY(attachmentId, chunkIndex). Swapping
    // them would not match the live table.
    _columnsOutboxAttachmentChunks.put("attachmentId", TableInfo.Column("attachmentId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxAttachmentChunks.put("chunkIndex", TableInfo.Column("chunkIndex", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsOutboxAttachmentChunks.put("bytes", TableInfo.Column("bytes", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysOutboxAttachmentChunks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesOutboxAttachmentChunks: MutableSet<TableInfo.Index> = mutableSetOf()
    val _infoOutboxAttachmentChunks: TableInfo = TableInfo("outbox_attachment_chunks", _columnsOutboxAttachmentChunks, _foreignKeysOutboxAttachmentChunks, _indicesOutboxAttachmentChunks)
    val _existingOutboxAttachmentChunks: TableInfo = read(connection, "outbox_attachment_chunks")
    if (!_infoOutboxAttachmentChunks.equals(_existingOutboxAttachmentChunks)) {
      return ValidationResult(false, "outbox_attachment_chunks(ai.openclaw.app.chat.OutboxAttachmentChunkEntity).\n Expected:\n${_infoOutboxAttachmentChunks}\n Found:\n${_existingOutboxAttachmentChunks}")
    }
    val _columnsComposerSendAdmissions: MutableMap<String, TableInfo.Column> = linkedMapOf()
    _columnsComposerSendAdmissions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsComposerSendAdmissions.put("gatewayId", TableInfo.Column("gatewayId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    // Unlike the same column in outbox_commands, ownerAgentId is not-null here.
    _columnsComposerSendAdmissions.put("ownerAgentId", TableInfo.Column("ownerAgentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsComposerSendAdmissions.put("sessionKey", TableInfo.Column("sessionKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysComposerSendAdmissions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesComposerSendAdmissions: MutableSet<TableInfo.Index> = mutableSetOf()
    val _infoComposerSendAdmissions: TableInfo = TableInfo("composer_send_admissions", _columnsComposerSendAdmissions, _foreignKeysComposerSendAdmissions, _indicesComposerSendAdmissions)
    val _existingComposerSendAdmissions: TableInfo = read(connection, "composer_send_admissions")
    if (!_infoComposerSendAdmissions.equals(_existingComposerSendAdmissions)) {
      return ValidationResult(false, "composer_send_admissions(ai.openclaw.app.chat.ComposerSendAdmissionEntity).\n Expected:\n${_infoComposerSendAdmissions}\n Found:\n${_existingComposerSendAdmissions}")
    }
    val _columnsClientStateMetadata: MutableMap<String, TableInfo.Column> = linkedMapOf()
    _columnsClientStateMetadata.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsClientStateMetadata.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysClientStateMetadata: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesClientStateMetadata: MutableSet<TableInfo.Index> = mutableSetOf()
    val _infoClientStateMetadata: TableInfo = TableInfo("client_state_metadata", _columnsClientStateMetadata, _foreignKeysClientStateMetadata, _indicesClientStateMetadata)
    val _existingClientStateMetadata: TableInfo = read(connection, "client_state_metadata")
    if (!_infoClientStateMetadata.equals(_existingClientStateMetadata)) {
      return ValidationResult(false, "client_state_metadata(ai.openclaw.app.chat.ClientStateMetadataEntity).\n Expected:\n${_infoClientStateMetadata}\n Found:\n${_existingClientStateMetadata}")
    }
    val _columnsGatewayRemovals: MutableMap<String, TableInfo.Column> = linkedMapOf()
    _columnsGatewayRemovals.put("gatewayId", TableInfo.Column("gatewayId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsGatewayRemovals.put("phase", TableInfo.Column("phase", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysGatewayRemovals: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesGatewayRemovals: MutableSet<TableInfo.Index> = mutableSetOf()
    val _infoGatewayRemovals: TableInfo = TableInfo("gateway_removals", _columnsGatewayRemovals, _foreignKeysGatewayRemovals, _indicesGatewayRemovals)
    val _existingGatewayRemovals: TableInfo = read(connection, "gateway_removals")
    if (!_infoGatewayRemovals.equals(_existingGatewayRemovals)) {
      return ValidationResult(false, "gateway_removals(ai.openclaw.app.chat.GatewayRemovalEntity).\n Expected:\n${_infoGatewayRemovals}\n Found:\n${_existingGatewayRemovals}")
    }
    // Reached only after all six tables have compared equal, so no message is attached.
    return ValidationResult(true, null)
  }
}
