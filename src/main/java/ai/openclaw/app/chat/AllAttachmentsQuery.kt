/*
 * Runs the SQL given at construction on a connection and maps each result row to an
 * OutboxAttachmentEntity read from eight named columns. Column indexes are found by name once, and
 * then each step() reads one row into the list. Rows come back in whatever order the SQL produces,
 * and an empty result gives an empty list. The statement is closed in a finally block whether the
 * read succeeds or throws.
 */
package ai.openclaw.app.chat

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint:standard:class-signature", "ktlint:standard:init", "ktlint:standard:annotation")
internal class AllAttachmentsQuery(
  private val sql: String,
) {
  public suspend operator fun invoke(connection: SQLiteConnection): List<OutboxAttachmentEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      // getColumnIndexOrThrow throws if a name is absent, so the SQL must select all eight
      // columns.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfCommandId: Int = getColumnIndexOrThrow(_stmt, "commandId")
      val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
      val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
      val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
      val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
      val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
      val _columnIndexOfByteLength: Int = getColumnIndexOrThrow(_stmt, "byteLength")
      val _result: MutableList<OutboxAttachmentEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: OutboxAttachmentEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpCommandId: String
        _tmpCommandId = _stmt.getText(_columnIndexOfCommandId)
        val _tmpPosition: Int
        // position is stored as a SQLite integer and read as a Long. It is then narrowed with
        // toInt(), which mirrors the adapters that widen it with toLong() when binding.
        _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
        val _tmpType: String
        _tmpType = _stmt.getText(_columnIndexOfType)
        val _tmpMimeType: String
        _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
        val _tmpFileName: String
        _tmpFileName = _stmt.getText(_columnIndexOfFileName)
        val _tmpDurationMs: Long?
        if (_stmt.isNull(_columnIndexOfDurationMs)) {
          _tmpDurationMs = null
        } else {
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
        }
        val _tmpByteLength: Long
        _tmpByteLength = _stmt.getLong(_columnIndexOfByteLength)
        _item =
          OutboxAttachmentEntity(_tmpId, _tmpCommandId, _tmpPosition, _tmpType, _tmpMimeType, _tmpFileName,
              _tmpDurationMs, _tmpByteLength)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }
}
