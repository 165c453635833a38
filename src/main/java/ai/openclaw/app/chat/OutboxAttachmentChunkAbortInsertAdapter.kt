/*
 * Inserts one OutboxAttachmentChunkEntity into outbox_attachment_chunks. A constraint conflict
 * aborts the insert with an error instead of replacing the stored chunk.
 */
package ai.openclaw.app.chat

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal class OutboxAttachmentChunkAbortInsertAdapter : EntityInsertAdapter<OutboxAttachmentChunkEntity>() {
  override fun createQuery(): String =
    "INSERT OR ABORT INTO `outbox_attachment_chunks` (`attachmentId`,`chunkIndex`," +
      "`bytes`) VALUES (?,?,?)"

  override fun bind(
    statement: SQLiteStatement,
    entity: OutboxAttachmentChunkEntity,
  ) {
    statement.bindText(1, entity.attachmentId)
    // chunkIndex is an Int, widened for bindLong.
    statement.bindLong(2, entity.chunkIndex.toLong())
    // The chunk's bytes are stored unchanged as a BLOB.
    statement.bindBlob(3, entity.bytes)
  }
}
