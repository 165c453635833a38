/*
 * Fetches one page of attachment chunks and maps each row to an OutboxAttachmentChunkEntity. The
 * cursor id fills placeholders 1 to 3, afterChunkIndex fills 4 and limit fills 5, so the SQL must
 * use exactly these positions.
 */
package ai.openclaw.app.chat

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

suspend fun attachmentChunkPageQuery(
  connection: SQLiteConnection,
  sql: String,
  afterAttachmentId: String?,
  afterChunkIndex: Int,
  limit: Int,
): List<OutboxAttachmentChunkEntity> {
  val _stmt = connection.prepare(sql)

  return try {
    // The paging cursor id fills the first three placeholders
    var _argIndex = 1
    // A null cursor is bound as SQL NULL in all three slots rather than skipped, so every
    // placeholder still receives a value.
    if (afterAttachmentId == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindText(_argIndex, afterAttachmentId)
    }
    _argIndex = 2
    if (afterAttachmentId == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindText(_argIndex, afterAttachmentId)
    }
    _argIndex = 3
    if (afterAttachmentId == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindText(_argIndex, afterAttachmentId)
    }
    _argIndex = 4
    _stmt.bindLong(_argIndex, afterChunkIndex.toLong())

    _argIndex = 5
    _stmt.bindLong(_argIndex, limit.toLong())

    val _columnIndexOfAttachmentId = getColumnIndexOrThrow(_stmt, "attachmentId")

    val _columnIndexOfChunkIndex = getColumnIndexOrThrow(_stmt, "chunkIndex")

    val _columnIndexOfBytes = getColumnIndexOrThrow(_stmt, "bytes")

    buildList {
      while(_stmt.step()) {
        val _item: OutboxAttachmentChunkEntity
        val _tmpAttachmentId: String
        _tmpAttachmentId = _stmt.getText(_columnIndexOfAttachmentId)
        val _tmpChunkIndex: Int
        // The chunk index is read as a Long and narrowed to Int.
        _tmpChunkIndex = _stmt.getLong(_columnIndexOfChunkIndex).toInt()
        val _tmpBytes: ByteArray
        _tmpBytes = _stmt.getBlob(_columnIndexOfBytes)
        _item = OutboxAttachmentChunkEntity(_tmpAttachmentId,_tmpChunkIndex,_tmpBytes)
        add(_item)
      }
    }
  } finally {
    // Closing in finally releases the statement even when binding or a column lookup throws.
    _stmt.close()
  }
}
