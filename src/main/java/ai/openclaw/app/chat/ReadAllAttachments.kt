/*
 * Runs a caller-supplied query on an open connection and turns each result row into an
 * OutboxAttachmentEntity, keeping the rows in query order. The required columns are found by name,
 * so any column order works and extra columns are ignored. durationMs is the only column checked
 * for NULL. The statement is closed on every path, including failures.
 */
package ai.openclaw.app.chat

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal suspend fun readAllAttachments(connection: SQLiteConnection, sql: String): List<OutboxAttachmentEntity> {
  val stmt = connection.prepare(sql)
  try {
    // Index lookups happen once, outside the loop. If the query lacks any of the eight named
    // columns, the call throws before any row is mapped.
    val _columnIndexOfId = getColumnIndexOrThrow(stmt, "id")
    val _columnIndexOfCommandId = getColumnIndexOrThrow(stmt, "commandId")
    val _columnIndexOfPosition = getColumnIndexOrThrow(stmt, "position")
    val _columnIndexOfType = getColumnIndexOrThrow(stmt, "type")
    val _columnIndexOfMimeType = getColumnIndexOrThrow(stmt, "mimeType")
    val _columnIndexOfFileName = getColumnIndexOrThrow(stmt, "fileName")
    val _columnIndexOfDurationMs = getColumnIndexOrThrow(stmt, "durationMs")
    val _columnIndexOfByteLength = getColumnIndexOrThrow(stmt, "byteLength")
    val _result = mutableListOf<OutboxAttachmentEntity>()
    // Each step advances one row. With no rows, the loop is skipped and an empty list is returned.
    while (stmt.step()) {
      val _item: OutboxAttachmentEntity
      val _tmpId: String
      _tmpId = stmt.getText(_columnIndexOfId)
      val _tmpCommandId: String
      _tmpCommandId = stmt.getText(_columnIndexOfCommandId)
      val _tmpPosition: Int
      // The stored integer is narrowed with toInt, which keeps the low 32 bits. A value written
      // through the insert adapters, which widen an Int, comes back unchanged.
      _tmpPosition = stmt.getLong(_columnIndexOfPosition).toInt()
      val _tmpType: String
      _tmpType = stmt.getText(_columnIndexOfType)
      val _tmpMimeType: String
      _tmpMimeType = stmt.getText(_columnIndexOfMimeType)
      val _tmpFileName: String
      _tmpFileName = stmt.getText(_columnIndexOfFileName)
      // getLong on a NULL cell would yield 0. Checking isNull first keeps a missing duration
      // distinct from a duration of 0 ms.
      val _tmpDurationMs: Long?
      if (stmt.isNull(_columnIndexOfDurationMs)) {
        _tmpDurationMs = null
      } else {
        _tmpDurationMs = stmt.getLong(_columnIndexOfDurationMs)
      }
      val _tmpByteLength: Long
      // byteLength is read without a NULL check, since the entity field is a non-null Long.
      _tmpByteLength = stmt.getLong(_columnIndexOfByteLength)
      _item =
          OutboxAttachmentEntity(
            id = _tmpId,
            commandId = _tmpCommandId,
            position = _tmpPosition,
            type = _tmpType,
            mimeType = _tmpMimeType,
            fileName = _tmpFileName,
            durationMs = _tmpDurationMs,
            byteLength = _tmpByteLength,
          )
      // Rows are appended in the order the query returns them. No sorting happens here, so any
      // ordering, such as by position, must come from the SQL.
      _result.add(_item)
    }
    return _result
  } finally {
    // Closing the statement in finally releases it even if getColumnIndexOrThrow or a row read
    // throws.
    stmt.close()
  }
}
