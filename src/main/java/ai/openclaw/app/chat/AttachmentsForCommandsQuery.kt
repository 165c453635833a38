/*
 * Binds each command id to its own placeholder and maps every returned row to an
 * OutboxAttachmentEntity. The statement is closed in finally.
 */
package ai.openclaw.app.chat

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

suspend fun attachmentsForCommandsQuery(
  connection: SQLiteConnection,
  sql: String,
  commandIds: List<String>,
): List<OutboxAttachmentEntity> {
  val _stmt = connection.prepare(sql)

  return try {
    // The SQL must have one placeholder per id, in list order. For example, with three ids,
    // parameters 1, 2 and 3 are bound and _argIndex ends at 4. An empty list binds nothing.
    var _argIndex = 1
    for (_item: String in commandIds) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }

    // Each name lookup throws if the query does not return a column with that name.
    val _columnIndexOfId = getColumnIndexOrThrow(_stmt, "id")

    val _columnIndexOfCommandId = getColumnIndexOrThrow(_stmt, "commandId")

    val _columnIndexOfPosition = getColumnIndexOrThrow(_stmt, "position")

    val _columnIndexOfType = getColumnIndexOrThrow(_stmt, "type")

    val _columnIndexOfMimeType = getColumnIndexOrThrow(_stmt, "mimeType")

    val _columnIndexOfFileName = getColumnIndexOrThrow(_stmt, "fileName")

    val _columnIndexOfDurationMs = getColumnIndexOrThrow(_stmt, "durationMs")

    val _columnIndexOfByteLength = getColumnIndexOrThrow(_stmt, "byteLength")

    buildList {
      while(_stmt.step()) {
        val _item_1: OutboxAttachmentEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpCommandId: String
        _tmpCommandId = _stmt.getText(_columnIndexOfCommandId)
        val _tmpPosition: Int
        // The position is read as a Long and narrowed with toInt().
        _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
        val _tmpType: String
        _tmpType = _stmt.getText(_columnIndexOfType)
        val _tmpMimeType: String
        _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
        val _tmpFileName: String
        _tmpFileName = _stmt.getText(_columnIndexOfFileName)
        // durationMs is the only nullable column here, so it is the only one checked with isNull
        // before being read.
        val _tmpDurationMs: Long?
        if (_stmt.isNull(_columnIndexOfDurationMs)) {
          _tmpDurationMs = null
        } else {
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
        }
        val _tmpByteLength: Long
        _tmpByteLength = _stmt.getLong(_columnIndexOfByteLength)
        // The arguments are positional and must follow OutboxAttachmentEntity's parameter order.
        _item_1 =
            OutboxAttachmentEntity(_tmpId,_tmpCommandId,_tmpPosition,_tmpType,_tmpMimeType,_tmpFileName,_tmpDurationMs,_tmpByteLength)
        add(_item_1)
      }
    }
  } finally {
    _stmt.close()
  }
}
