/*
 * Writes one OutboxAttachmentChunkEntity into outbox_attachment_chunks. OR REPLACE makes SQLite
 * delete any row whose key conflicts before inserting, so rewriting a chunk overwrites the old
 * bytes.
 */
package ai.openclaw.app.chat

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal class OutboxAttachmentChunkReplaceInsertAdapter : EntityInsertAdapter<OutboxAttachmentChunkEntity>() {
  override fun createQuery(): String =
    "INSERT OR REPLACE INTO `outbox_attachment_chunks` (`attachmentId`,`chunkIndex`," +
      "`bytes`) VALUES (?,?,?)"

  override fun bind(
    statement: SQLiteStatement,
    entity: OutboxAttachmentChunkEntity,
  ) {
    statement.bindText(1, entity.attachmentId)
    statement.bindLong(2, entity.chunkIndex.toLong())
    // The bytes array is bound as a BLOB at slot 3.
    statement.bindBlob(3, entity.bytes)
  }
}
