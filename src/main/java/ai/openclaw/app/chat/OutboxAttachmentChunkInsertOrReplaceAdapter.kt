/*
 * Gives Room the insert that writes one OutboxAttachmentChunkEntity (an attachment id, a chunk
 * index and raw bytes) into outbox_attachment_chunks. Because of OR REPLACE, a row with a
 * conflicting key replaces the stored chunk.
 */
package ai.openclaw.app.chat

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint:standard:class-signature", "ktlint:standard:init", "ktlint:standard:annotation")
internal class OutboxAttachmentChunkInsertOrReplaceAdapter() :
  EntityInsertAdapter<OutboxAttachmentChunkEntity>() {
  protected override fun createQuery(): String =
    "INSERT OR REPLACE INTO `outbox_attachment_chunks` (`attachmentId`,`chunkIndex`,`bytes`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: OutboxAttachmentChunkEntity) {
    statement.bindText(1, entity.attachmentId)
    // The Int chunkIndex is widened because bindLong only takes a Long.
    statement.bindLong(2, entity.chunkIndex.toLong())
    statement.bindBlob(3, entity.bytes)
  }
}
