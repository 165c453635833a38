/*
 * Inserts one OutboxAttachmentEntity into outbox_attachments and fails on any constraint conflict.
 * bind maps the eight fields to placeholders in column order, and only durationMs may be NULL.
 */
package ai.openclaw.app.chat

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal class OutboxAttachmentAbortInsertAdapter : EntityInsertAdapter<OutboxAttachmentEntity>() {
  override fun createQuery(): String =
    "INSERT OR ABORT INTO `outbox_attachments` (`id`,`commandId`,`position`,`type`," +
      "`mimeType`,`fileName`,`durationMs`,`byteLength`) VALUES (?,?,?,?,?,?,?,?)"

  override fun bind(
    statement: SQLiteStatement,
    entity: OutboxAttachmentEntity,
  ) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.commandId)
    // position is an Int, widened here for bindLong; readAllAttachments narrows it back with
    // toInt.
    statement.bindLong(3, entity.position.toLong())
    statement.bindText(4, entity.type)
    statement.bindText(5, entity.mimeType)
    statement.bindText(6, entity.fileName)
    // The nullable durationMs is copied to a local so it is read once; null binds SQL NULL at slot
    // 7, and any other value binds as a number.
    val _tmpDurationMs = entity.durationMs
    if (_tmpDurationMs == null) {
      statement.bindNull(7)
    } else {
      statement.bindLong(7, _tmpDurationMs)
    }
    // byteLength is non-null and binds directly.
    statement.bindLong(8, entity.byteLength)
  }
}
