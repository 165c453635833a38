/*
 * Writes one OutboxAttachmentEntity into outbox_attachments and replaces any conflicting row. bind
 * fills the eight placeholders in column order, and only durationMs may be NULL.
 */
package ai.openclaw.app.chat

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal class OutboxAttachmentReplaceInsertAdapter : EntityInsertAdapter<OutboxAttachmentEntity>() {
  /**
   * OR REPLACE deletes the row that clashes on a unique or primary key, then inserts this one.
   */
  override fun createQuery(): String =
    "INSERT OR REPLACE INTO `outbox_attachments` (`id`,`commandId`,`position`,`type`," +
      "`mimeType`,`fileName`,`durationMs`,`byteLength`) " +
      "VALUES (?,?,?,?,?,?,?,?)"

  override fun bind(
    statement: SQLiteStatement,
    entity: OutboxAttachmentEntity,
  ) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.commandId)
    // position is widened from Int to Long for bindLong.
    statement.bindLong(3, entity.position.toLong())
    statement.bindText(4, entity.type)
    statement.bindText(5, entity.mimeType)
    statement.bindText(6, entity.fileName)
    // durationMs is nullable, so a null value binds SQL NULL at slot 7 and any other value binds
    // as a long.
    val _tmpDurationMs = entity.durationMs
    if (_tmpDurationMs == null) {
      statement.bindNull(7)
    } else {
      statement.bindLong(7, _tmpDurationMs)
    }
    statement.bindLong(8, entity.byteLength)
  }
}
