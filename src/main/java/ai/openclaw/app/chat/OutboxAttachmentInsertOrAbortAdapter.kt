/*
 * Gives Room the insert statement and the bindings that write one OutboxAttachmentEntity into
 * outbox_attachments. Because of OR ABORT, a constraint conflict fails the statement and leaves
 * the existing row. Parameters 1 to 8 are bound in the order the column list names them.
 */
package ai.openclaw.app.chat

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint:standard:class-signature", "ktlint:standard:init", "ktlint:standard:annotation")
internal class OutboxAttachmentInsertOrAbortAdapter() : EntityInsertAdapter<OutboxAttachmentEntity>() {
  protected override fun createQuery(): String =
    "INSERT OR ABORT INTO `outbox_attachments` (`id`,`commandId`,`position`,`type`,`mimeType`,`fileName`,`durationMs`,`byteLength`) VALUES (?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: OutboxAttachmentEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.commandId)
    // The Int position is widened for bindLong, and AllAttachmentsQuery narrows it back with
    // toInt().
    statement.bindLong(3, entity.position.toLong())
    statement.bindText(4, entity.type)
    statement.bindText(5, entity.mimeType)
    statement.bindText(6, entity.fileName)
    // durationMs is nullable, so a missing value is bound as SQL NULL at parameter 7.
    // AllAttachmentsQuery reads it back through isNull.
    val _tmpDurationMs: Long? = entity.durationMs
    if (_tmpDurationMs == null) {
      statement.bindNull(7)
    } else {
      statement.bindLong(7, _tmpDurationMs)
    }
    statement.bindLong(8, entity.byteLength)
  }
}
