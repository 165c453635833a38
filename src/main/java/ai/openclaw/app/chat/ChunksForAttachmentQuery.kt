/*
 * Binds attachmentId to the single placeholder and returns the blob in column 0 of each row, in
 * query order; the statement is closed in finally.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection

suspend fun chunksForAttachmentQuery(
  connection: SQLiteConnection,
  sql: String,
  attachmentId: String,
): List<ByteArray> {
  val _stmt = connection.prepare(sql)

  return try {
    var _argIndex = 1
    _stmt.bindText(_argIndex, attachmentId)

    buildList {
      while(_stmt.step()) {
        val _item: ByteArray
        _item = _stmt.getBlob(0)
        add(_item)
      }
    }
  } finally {
    _stmt.close()
  }
}
