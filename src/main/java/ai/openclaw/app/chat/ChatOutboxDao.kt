/*
 * Room data-access interface over four tables: outbox commands, their attachments, attachment byte
 * chunks, and composer send admission receipts. Command rows move through status strings:
 * claimQueuedForSending moves queued to sending, expireStatusAtOrBefore and failAllSending move
 * rows to failed, and requeueForRetry turns a failed row back to queued under a new id.
 * Attachments link to a command by commandId and chunks link to an attachment by attachmentId.
 * Removing a command therefore takes deleteChunksForCommand, then deleteAttachmentsForCommand,
 * then delete, and a requeue takes replaceAttachmentCommandId to keep attachments attached. The
 * upsertImported methods overwrite rows on a key conflict, while the plain inserts abort.
 */
package ai.openclaw.app.chat

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ChatOutboxDao {
  /**
   * With ABORT, a conflict on a key or unique constraint throws and leaves the existing row
   * untouched.
   */
  @Insert(onConflict = OnConflictStrategy.ABORT)
  suspend fun insert(row: OutboxCommandEntity)

  @Insert(onConflict = OnConflictStrategy.ABORT)
  suspend fun insertAttachment(row: OutboxAttachmentEntity)

  @Insert(onConflict = OnConflictStrategy.ABORT)
  suspend fun insertChunk(row: OutboxAttachmentChunkEntity)

  /**
   * Oldest first within one gateway; rows with equal createdAtMs have no fixed order between them.
   */
  @Query("SELECT * FROM outbox_commands WHERE gatewayId = :gatewayId ORDER BY createdAtMs ASC")
  suspend fun commands(gatewayId: String): List<OutboxCommandEntity>

  @Query("SELECT * FROM outbox_commands ORDER BY gatewayId ASC, createdAtMs ASC")
  suspend fun allCommands(): List<OutboxCommandEntity>

  @Query("SELECT * FROM outbox_commands WHERE id = :id LIMIT 1")
  suspend fun command(id: String): OutboxCommandEntity?

  @Query("SELECT status FROM outbox_commands WHERE id = :id LIMIT 1")
  suspend fun status(id: String): String?

  @Query("SELECT id FROM outbox_commands WHERE gatewayId = :gatewayId")
  suspend fun commandIdsForGateway(gatewayId: String): List<String>

  /**
   * Matches only rows where gatewayId, sessionKey and ownerAgentId all equal the arguments.
   */
  @Query(
    "SELECT id FROM outbox_commands WHERE gatewayId = :gatewayId AND sessionKey = :sessionKey AND ownerAgentId = :ownerAgentId",
  )
  suspend fun commandIdsForSession(
    gatewayId: String,
    sessionKey: String,
    ownerAgentId: String,
  ): List<String>

  @Query("SELECT * FROM outbox_attachments")
  suspend fun allAttachments(): List<OutboxAttachmentEntity>

  @Query("SELECT * FROM outbox_attachments WHERE commandId IN (:commandIds)")
  suspend fun attachmentsForCommands(commandIds: List<String>): List<OutboxAttachmentEntity>

  @Query(
    "SELECT COALESCE(SUM(o.byteLength), 0) FROM outbox_commands c JOIN outbox_attachments o ON o.commandId = c.id WHERE c.gatewayId = :gatewayId",
  )
  /**
   * SUM over no joined rows is NULL, and COALESCE turns that into 0, so a gateway with no
   * attachments returns 0 for the non-null Long.
   */
  suspend fun attachmentBytesForGateway(gatewayId: String): Long

  @Query("SELECT COUNT(*) FROM outbox_commands WHERE gatewayId = :gatewayId")
  suspend fun count(gatewayId: String): Int

  /**
   * Keyset paging: pass the last row's attachmentId and chunkIndex to get rows strictly after that
   * pair, so pages neither repeat nor skip chunks; a null attachmentId starts at the first chunk.
   */
  @Query(
    "SELECT * FROM outbox_attachment_chunks WHERE :afterAttachmentId IS NULL OR attachmentId > :afterAttachmentId OR (attachmentId = :afterAttachmentId AND chunkIndex > :afterChunkIndex) ORDER BY attachmentId ASC, chunkIndex ASC LIMIT :limit",
  )
  /**
   * Example: with chunks (a,0),(a,1),(b,0), passing (a,0) with limit 2 returns (a,1),(b,0).
   * afterChunkIndex is ignored when afterAttachmentId is null.
   */
  suspend fun attachmentChunkPage(
    afterAttachmentId: String?,
    afterChunkIndex: Int,
    limit: Int,
  ): List<OutboxAttachmentChunkEntity>

  /**
   * Returns only the bytes, in chunkIndex order; an unknown id gives an empty list.
   */
  @Query("SELECT bytes FROM outbox_attachment_chunks WHERE attachmentId = :attachmentId ORDER BY chunkIndex ASC")
  suspend fun chunksForAttachment(attachmentId: String): List<ByteArray>

  /**
   * Null when the gateway has no command.
   */
  @Query(
    "SELECT MAX(createdAtMs) FROM outbox_commands WHERE gatewayId = :gatewayId",
  )
  suspend fun maxCreatedAt(gatewayId: String): Long?

  @Query("UPDATE outbox_commands SET status = :status, retryCount = :retryCount, lastError = :lastError WHERE id = :id")
  suspend fun updateStatus(id: String, status: String, retryCount: Int, lastError: String?): Int

  @Query("UPDATE outbox_commands SET createdAtMs = :createdAtMs WHERE id = :id")
  suspend fun updateCreatedAt(id: String, createdAtMs: Long)

  @Query("UPDATE outbox_commands SET sessionKey = :sessionKey WHERE id = :id")
  suspend fun updateSessionKey(id: String, sessionKey: String)

  /**
   * Claims only from queued. A result of 0 means the row was missing or already in another
   * status.
   */
  @Query(
    "UPDATE outbox_commands SET status = 'sending', retryCount = :retryCount, lastError = :lastError WHERE id = :id AND status = 'queued'",
  )
  /**
   * The status = 'queued' guard makes the check and the write one statement, so two concurrent
   * claims on the same id cannot both return 1.
   */
  suspend fun claimQueuedForSending(id: String, retryCount: Int, lastError: String?): Int

  @Query(
    "UPDATE outbox_commands SET status = 'failed', lastError = :error WHERE gatewayId = :gatewayId AND status = :fromStatus AND createdAtMs <= :cutoffMs",
  )
  /**
   * The cutoff is inclusive, so a row created exactly at cutoffMs expires. Rows of other gateways
   * or in other statuses are untouched.
   */
  suspend fun expireStatusAtOrBefore(gatewayId: String, cutoffMs: Long, fromStatus: String, error: String)

  /**
   * Not limited to one gateway: every sending command fails.
   */
  @Query(
    "UPDATE outbox_commands SET status = 'failed', lastError = :error WHERE status = 'sending'",
  )
  suspend fun failAllSending(error: String)

  @Insert(onConflict = OnConflictStrategy.ABORT)
  suspend fun insertAdmissionReceipt(row: ComposerSendAdmissionEntity)

  @Query("SELECT EXISTS(SELECT 1 FROM composer_send_admissions WHERE id = :id)")
  suspend fun hasAdmissionReceipt(id: String): Boolean

  @Query("SELECT * FROM composer_send_admissions")
  suspend fun allAdmissionReceipts(): List<ComposerSendAdmissionEntity>

  /**
   * REPLACE deletes a conflicting row and inserts the new one, so an import overwrites any
   * existing row with the same key.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsertImportedCommands(rows: List<OutboxCommandEntity>)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsertImportedAttachments(rows: List<OutboxAttachmentEntity>)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsertImportedAttachmentChunks(rows: List<OutboxAttachmentChunkEntity>)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsertImportedAdmissionReceipts(rows: List<ComposerSendAdmissionEntity>)

  @Query("DELETE FROM composer_send_admissions WHERE id = :id")
  suspend fun deleteAdmissionReceipt(id: String): Int

  // Keeps the newest :keep receipts per gateway and owner (by insertion rowid); OFFSET skips them and LIMIT -1 selects the rest.
  @Query("DELETE FROM composer_send_admissions WHERE gatewayId = :gatewayId AND ownerAgentId = :ownerAgentId AND rowid IN (SELECT rowid FROM composer_send_admissions WHERE gatewayId = :gatewayId AND ownerAgentId = :ownerAgentId ORDER BY rowid DESC LIMIT -1 OFFSET :keep)")
  suspend fun pruneAdmissionReceipts(gatewayId: String, ownerAgentId: String, keep: Int)

  /**
   * Must run before deleteAttachmentsForCommand, because the subquery finds chunk attachmentIds
   * through outbox_attachments. Once those rows are gone, the chunks can no longer be reached by
   * commandId.
   */
  @Query("DELETE FROM outbox_attachment_chunks WHERE attachmentId IN (SELECT id FROM outbox_attachments WHERE commandId = :commandId)")
  suspend fun deleteChunksForCommand(commandId: String)

  @Query("DELETE FROM outbox_attachments WHERE commandId = :commandId")
  suspend fun deleteAttachmentsForCommand(commandId: String)

  @Query("DELETE FROM composer_send_admissions WHERE gatewayId = :gatewayId AND sessionKey = :sessionKey AND ownerAgentId = :ownerAgentId")
  suspend fun deleteAdmissionReceiptsForSession(gatewayId: String, sessionKey: String, ownerAgentId: String)

  @Query("DELETE FROM composer_send_admissions WHERE gatewayId = :gatewayId")
  suspend fun deleteAdmissionReceiptsForGateway(gatewayId: String)

  /**
   * Removes the command row only; callers delete its chunks and attachments first.
   */
  @Query("DELETE FROM outbox_commands WHERE id = :id")
  suspend fun delete(id: String): Int

  /**
   * Only a failed row of the given gateway is rewritten. It takes replacementId as its id, returns
   * to queued with retryCount 0 and no error, and gets the new createdAtMs, gatedEpoch and
   * ownerAgentId. A result of 0 means no matching failed row.
   */
  @Query("UPDATE outbox_commands SET id = :replacementId, createdAtMs = :createdAtMs, status = 'queued', retryCount = 0, lastError = null, gatedEpoch = :gatedEpoch, ownerAgentId = :ownerAgentId WHERE id = :id AND gatewayId = :gatewayId AND status = 'failed'")
  suspend fun requeueForRetry(
    id: String,
    replacementId: String,
    gatewayId: String,
    createdAtMs: Long,
    gatedEpoch: Long?,
    ownerAgentId: String,
  ): Int

  /**
   * Moves every attachment from commandId to replacementId. Chunks need no update because they key
   * on attachmentId.
   */
  @Query("UPDATE outbox_attachments SET commandId = :replacementId WHERE commandId = :commandId")
  suspend fun replaceAttachmentCommandId(commandId: String, replacementId: String)
}
