/*
 * Implements ChatOutboxDao over the RoomDatabase it is given, running each method's SQL through
 * Room's performSuspending. Reads ask for a read-only connection without a transaction, and writes
 * ask for a writable one inside a transaction. Single-row inserts and whole-list imports go
 * through two separate sets of insert adapters. The per-command rows are linked by id:
 * outbox_attachments points at a command through commandId, and outbox_attachment_chunks points at
 * an attachment through attachmentId. Because of those links, the order in which callers run the
 * requeue and delete methods matters.
 */
package ai.openclaw.app.chat

import androidx.room3.RoomDatabase
import androidx.room3.util.performSuspending
import kotlin.reflect.KClass

/**
 * ChatOutboxDao of the legacy chat database (version 8), whose outbox tables match
 * ClientStateDatabase's; the import reads it.
 */
@Suppress("ClassName", "LocalVariableName", "ktlint:standard:property-naming")
class ChatOutboxDao_LegacyChatDatabase_Impl(private val __db: RoomDatabase) : ChatOutboxDao {
  /**
   * The four adapters without a suffix serve only the single-row insert methods.
   */
  private val __insertAdapterOfOutboxCommandEntity = OutboxCommandInsertOrAbortAdapter()

  private val __insertAdapterOfOutboxAttachmentEntity = OutboxAttachmentInsertOrAbortAdapter()

  private val __insertAdapterOfOutboxAttachmentChunkEntity = OutboxAttachmentChunkInsertOrAbortAdapter()

  private val __insertAdapterOfComposerSendAdmissionEntity = ComposerSendAdmissionInsertOrAbortAdapter()

  /**
   * The four _1 adapters serve only the list-taking import methods; each list goes through one
   * performSuspending call, so one transaction covers the whole list.
   */
  private val __insertAdapterOfOutboxCommandEntity_1 = OutboxCommandInsertOrReplaceAdapter()

  private val __insertAdapterOfOutboxAttachmentEntity_1 = OutboxAttachmentInsertOrReplaceAdapter()

  private val __insertAdapterOfOutboxAttachmentChunkEntity_1 = OutboxAttachmentChunkInsertOrReplaceAdapter()

  private val __insertAdapterOfComposerSendAdmissionEntity_1 = ComposerSendAdmissionInsertOrReplaceAdapter()

  /**
   * In performSuspending the flags are read-only and in-transaction. Every write here passes
   * false, true, and every read passes true, false.
   */
  override suspend fun insert(row: OutboxCommandEntity) = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOutboxCommandEntity.insert(_connection, row)
  }

  override suspend fun insertAttachment(row: OutboxAttachmentEntity) = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOutboxAttachmentEntity.insert(_connection, row)
  }

  override suspend fun insertChunk(row: OutboxAttachmentChunkEntity) = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOutboxAttachmentChunkEntity.insert(_connection, row)
  }

  override suspend fun insertAdmissionReceipt(row: ComposerSendAdmissionEntity) =
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfComposerSendAdmissionEntity.insert(_connection, row)
    }

  override suspend fun upsertImportedCommands(rows: List<OutboxCommandEntity>) =
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfOutboxCommandEntity_1.insert(_connection, rows)
    }

  override suspend fun upsertImportedAttachments(rows: List<OutboxAttachmentEntity>) =
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfOutboxAttachmentEntity_1.insert(_connection, rows)
    }

  override suspend fun upsertImportedAttachmentChunks(rows: List<OutboxAttachmentChunkEntity>) =
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfOutboxAttachmentChunkEntity_1.insert(_connection, rows)
    }

  override suspend fun upsertImportedAdmissionReceipts(rows: List<ComposerSendAdmissionEntity>) =
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfComposerSendAdmissionEntity_1.insert(_connection, rows)
    }

  /**
   * Rows come oldest first by createdAtMs within the gateway; rows with equal createdAtMs have no
   * defined order.
   */
  override suspend fun commands(gatewayId: String): List<OutboxCommandEntity> =
    performSuspending(
      __db, true, false,
      CommandsQuery("SELECT * FROM outbox_commands WHERE gatewayId = ? ORDER BY createdAtMs ASC", gatewayId),
    )

  override suspend fun allCommands(): List<OutboxCommandEntity> {
    // Sorting by gateway first keeps each gateway's commands together, oldest first within each.
    val _sql = "SELECT * FROM outbox_commands ORDER BY gatewayId ASC, createdAtMs ASC"
    return performSuspending(__db, true, false) { _connection -> chatOutboxDaoAllCommandsQuery(_connection, _sql) }
  }

  override suspend fun command(id: String): OutboxCommandEntity? =
    performSuspending(__db, true, false, CommandQuery("SELECT * FROM outbox_commands WHERE id = ? LIMIT 1", id))

  override suspend fun status(id: String): String? {
    val _sql = "SELECT status FROM outbox_commands WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection -> loadOutboxStatus(_connection, _sql, id) }
  }

  override suspend fun commandIdsForGateway(gatewayId: String): List<String> =
    performSuspending(
      __db, true, false,
      CommandIdsForGatewayQuery("SELECT id FROM outbox_commands WHERE gatewayId = ?", gatewayId),
    )

  /**
   * All three columns must match. A command whose ownerAgentId is NULL never equals a bound value
   * in SQL, so it is not returned here.
   */
  override suspend fun commandIdsForSession(gatewayId: String, sessionKey: String, ownerAgentId: String): List<String> =
    performSuspending(
      __db, true, false,
      CommandIdsForSessionQuery(
        "SELECT id FROM outbox_commands WHERE gatewayId = ? AND sessionKey = ? AND ownerAgentId = ?",
        gatewayId, sessionKey, ownerAgentId,
      ),
    )

  override suspend fun allAttachments(): List<OutboxAttachmentEntity> {
    val _query = AllAttachmentsQuery("SELECT * FROM outbox_attachments")
    return performSuspending(__db, true, false) { _connection -> _query(_connection) }
  }

  /**
   * One placeholder per id means ["a","b"] gives "IN (?,?)". An empty list gives "IN ()", which
   * SQLite accepts and which matches no row.
   */
  override suspend fun attachmentsForCommands(commandIds: List<String>): List<OutboxAttachmentEntity> {
    // One placeholder per id.
    val _sql = "SELECT * FROM outbox_attachments WHERE commandId IN (" + commandIds.joinToString(",") { "?" } + ")"
    return performSuspending(__db, true, false) { _connection ->
      chatOutboxDaoAttachmentsForCommandsQuery(_connection, _sql, commandIds)
    }
  }

  override suspend fun attachmentBytesForGateway(gatewayId: String): Long {
    // The join counts only attachments whose command belongs to the gateway. Two attachments of
    // 100 and 250 bytes give 350. With no attachments, SUM is NULL and COALESCE turns it into 0.
    val _sql =
      "SELECT COALESCE(SUM(o.byteLength), 0) FROM outbox_commands c JOIN outbox_attachments o ON o.commandId = c.id WHERE c.gatewayId = ?"
    return performSuspending(__db, true, false) { _connection ->
      chatOutboxDaoAttachmentBytesForGatewayQuery(_connection, _sql, gatewayId)
    }
  }

  override suspend fun count(gatewayId: String): Int {
    val _sql = "SELECT COUNT(*) FROM outbox_commands WHERE gatewayId = ?"
    return performSuspending(__db, true, false) { _connection -> countOutboxRows(_connection, _sql, gatewayId) }
  }

  override suspend fun attachmentChunkPage(
    afterAttachmentId: String?,
    afterChunkIndex: Int,
    limit: Int,
  ): List<OutboxAttachmentChunkEntity> {
    // This is keyset paging over (attachmentId, chunkIndex). A null afterAttachmentId makes the
    // first test true, so paging starts at the beginning. Otherwise the query takes the rows after
    // that key. With limit 2 and chunks (a,0), (a,1), (b,0), the first page is (a,0), (a,1);
    // passing "a", 1 then gives (b,0).
    val _sql =
      "SELECT * FROM outbox_attachment_chunks WHERE ? IS NULL OR attachmentId > ? OR (attachmentId = ? AND chunkIndex > ?) ORDER BY attachmentId ASC, chunkIndex ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      chatOutboxDaoAttachmentChunkPageQuery(_connection, _sql, afterAttachmentId, afterChunkIndex, limit)
    }
  }

  override suspend fun chunksForAttachment(attachmentId: String): List<ByteArray> {
    // Chunks come back lowest chunkIndex first.
    val _sql = "SELECT bytes FROM outbox_attachment_chunks WHERE attachmentId = ? ORDER BY chunkIndex ASC"
    return performSuspending(__db, true, false) { _connection ->
      chatOutboxDaoChunksForAttachmentQuery(_connection, _sql, attachmentId)
    }
  }

  override suspend fun maxCreatedAt(gatewayId: String): Long? {
    // MAX over no matching rows is NULL in SQL, hence the nullable result.
    val _query = MaxCreatedAtQuery(
      "SELECT MAX(createdAtMs) FROM outbox_commands WHERE gatewayId = ?",
      gatewayId,
    )
    return performSuspending(__db, true, false) { _connection -> _query(_connection) }
  }

  override suspend fun updateStatus(id: String, status: String, retryCount: Int, lastError: String?): Int {
    // Unlike claimQueuedForSending, this update does not look at the current status.
    val _sql = "UPDATE outbox_commands SET status = ?, retryCount = ?, lastError = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      updateOutboxStatus(_connection, _sql, status, retryCount, lastError, id)
    }
  }

  override suspend fun updateCreatedAt(id: String, createdAtMs: Long) {
    val _sql = "UPDATE outbox_commands SET createdAtMs = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection -> updateOutboxCreatedAt(_connection, _sql, createdAtMs, id) }
  }

  override suspend fun updateSessionKey(id: String, sessionKey: String) {
    val _sql = "UPDATE outbox_commands SET sessionKey = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection -> updateOutboxSessionKey(_connection, _sql, sessionKey, id) }
  }

  /**
   * The status = 'queued' guard makes the claim conditional. A command already moved to 'sending'
   * or any other status is left unchanged, so a second claim of the same id changes no row.
   */
  override suspend fun claimQueuedForSending(id: String, retryCount: Int, lastError: String?): Int =
    performSuspending(
      __db, false, true,
      ClaimQueuedForSendingQuery(
        "UPDATE outbox_commands SET status = 'sending', retryCount = ?, lastError = ? WHERE id = ? AND status = 'queued'",
        retryCount, lastError, id,
      ),
    )

  override suspend fun expireStatusAtOrBefore(gatewayId: String, cutoffMs: Long, fromStatus: String, error: String) {
    // The cutoff is inclusive: with cutoffMs 1000, a matching row created at 1000 becomes
    // 'failed', and one created at 1001 stays. Only rows in fromStatus are touched.
    val _query = ExpireStatusAtOrBeforeQuery(
      "UPDATE outbox_commands SET status = 'failed', lastError = ? WHERE gatewayId = ? AND status = ? AND createdAtMs <= ?",
      error, gatewayId, fromStatus, cutoffMs,
    )
    performSuspending(__db, false, true) { _connection -> _query(_connection) }
  }

  override suspend fun failAllSending(error: String) {
    // This has no gateway filter, so 'sending' rows of every gateway become 'failed'.
    val _query = FailAllSendingQuery(
      "UPDATE outbox_commands SET status = 'failed', lastError = ? WHERE status = 'sending'",
      error,
    )
    performSuspending(__db, false, true) { _connection -> _query(_connection) }
  }

  override suspend fun hasAdmissionReceipt(id: String): Boolean {
    // EXISTS yields 1 when a receipt with this id is present and 0 otherwise.
    val _query = HasAdmissionReceiptQuery(
      "SELECT EXISTS(SELECT 1 FROM composer_send_admissions WHERE id = ?)",
      id,
    )
    return performSuspending(__db, true, false) { _connection -> _query(_connection) }
  }

  override suspend fun allAdmissionReceipts(): List<ComposerSendAdmissionEntity> {
    val _query = AllAdmissionReceiptsQuery("SELECT * FROM composer_send_admissions")
    return performSuspending(__db, true, false) { _connection -> _query(_connection) }
  }

  override suspend fun deleteAdmissionReceipt(id: String): Int {
    val _sql = "DELETE FROM composer_send_admissions WHERE id = ?"
    return performSuspending(__db, false, true) { _connection -> deleteAdmissionReceipt(_connection, _sql, id) }
  }

  override suspend fun pruneAdmissionReceipts(gatewayId: String, ownerAgentId: String, keep: Int) {
    // The inner query lists the gateway and owner's receipts newest rowid first. LIMIT -1 OFFSET
    // keep skips the first keep rows and returns all the rest for deletion. With keep 3 and rowids
    // 1 to 5, the order is 5,4,3,2,1, so rowids 2 and 1 are deleted.
    val _query = PruneAdmissionReceiptsQuery(
      "DELETE FROM composer_send_admissions WHERE gatewayId = ? AND ownerAgentId = ? AND rowid IN (SELECT rowid FROM composer_send_admissions WHERE gatewayId = ? AND ownerAgentId = ? ORDER BY rowid DESC LIMIT -1 OFFSET ?)",
      gatewayId, ownerAgentId, keep,
    )
    performSuspending(__db, false, true) { _connection -> _query(_connection) }
  }

  /**
   * Chunks are found through outbox_attachments, so this must run before
   * deleteAttachmentsForCommand. In the reverse order the subquery finds no attachments and the
   * chunks stay.
   */
  override suspend fun deleteChunksForCommand(commandId: String) {
    val _sql =
      "DELETE FROM outbox_attachment_chunks WHERE attachmentId IN (SELECT id FROM outbox_attachments WHERE commandId = ?)"
    performSuspending(__db, false, true) { _connection -> deleteChunksForCommand(_connection, _sql, commandId) }
  }

  override suspend fun deleteAttachmentsForCommand(commandId: String) {
    val _sql = "DELETE FROM outbox_attachments WHERE commandId = ?"
    performSuspending(__db, false, true) { _connection -> deleteAttachmentsForCommand(_connection, _sql, commandId) }
  }

  override suspend fun deleteAdmissionReceiptsForSession(gatewayId: String, sessionKey: String, ownerAgentId: String) {
    val _sql = "DELETE FROM composer_send_admissions WHERE gatewayId = ? AND sessionKey = ? AND ownerAgentId = ?"
    performSuspending(__db, false, true) { _connection ->
      deleteAdmissionReceiptsForSession(_connection, _sql, gatewayId, sessionKey, ownerAgentId)
    }
  }

  override suspend fun deleteAdmissionReceiptsForGateway(gatewayId: String) {
    val _sql = "DELETE FROM composer_send_admissions WHERE gatewayId = ?"
    performSuspending(__db, false, true) { _connection ->
      deleteAdmissionReceiptsForGateway(_connection, _sql, gatewayId)
    }
  }

  /**
   * This removes only the outbox_commands row; attachments and chunks have their own delete
   * methods above.
   */
  override suspend fun delete(id: String): Int {
    val _sql = "DELETE FROM outbox_commands WHERE id = ?"
    return performSuspending(__db, false, true) { _connection -> deleteOutboxRow(_connection, _sql, id) }
  }

  override suspend fun requeueForRetry(
    id: String,
    replacementId: String,
    gatewayId: String,
    createdAtMs: Long,
    gatedEpoch: Long?,
    ownerAgentId: String,
  ): Int {
    // Only a 'failed' command of the given gateway is requeued. It takes replacementId as its new
    // id and restarts with retryCount 0 and no error. Its attachments still carry the old id as
    // commandId, so replaceAttachmentCommandId must move them; otherwise attachmentsForCommands
    // with the new id finds none. Chunks refer to attachment ids, which do not change.
    val _query = RequeueForRetryQuery(
      "UPDATE outbox_commands SET id = ?, createdAtMs = ?, status = 'queued', retryCount = 0, lastError = null, gatedEpoch = ?, ownerAgentId = ? WHERE id = ? AND gatewayId = ? AND status = 'failed'",
      replacementId, createdAtMs, gatedEpoch, ownerAgentId, id, gatewayId,
    )
    return performSuspending(__db, false, true) { _connection -> _query(_connection) }
  }

  override suspend fun replaceAttachmentCommandId(commandId: String, replacementId: String) {
    val _query = ReplaceAttachmentCommandIdQuery(
      "UPDATE outbox_attachments SET commandId = ? WHERE commandId = ?",
      replacementId, commandId,
    )
    performSuspending(__db, false, true) { _connection -> _query(_connection) }
  }

  companion object {
    /**
     * This DAO needs no type converters, so the database gets an empty list for it.
     */
    fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
