/*
 * Fetches one page of attachment chunks. afterAttachmentId fills placeholders 1 to 3,
 * afterChunkIndex fills 4 and limit fills 5. Each resulting row is mapped to an
 * OutboxAttachmentChunkEntity, in the order the statement returns it.
 */
package ai.openclaw.app.chat

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public suspend fun chatOutboxDaoAttachmentChunkPageQuery(
    connection: SQLiteConnection,
    sql: String,
    afterAttachmentId: String?,
    afterChunkIndex: Int,
    limit: Int,
): List<OutboxAttachmentChunkEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        // The query references afterAttachmentId in three placeholders
        var _argIndex: Int = 1
        // A null afterAttachmentId is still bound, as SQL NULL, in all three slots, so the SQL
        // alone decides what a missing cursor means.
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
        // limit is bound unchanged, so how many rows come back is decided by the SQL.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column indices are resolved after binding and before stepping; a missing column name
        // throws here.
        val _cursorIndexOfAttachmentId: Int = getColumnIndexOrThrow(_stmt, "attachmentId")
        val _cursorIndexOfChunkIndex: Int = getColumnIndexOrThrow(_stmt, "chunkIndex")
        val _cursorIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _result: MutableList<OutboxAttachmentChunkEntity> = mutableListOf<OutboxAttachmentChunkEntity>()
        while (_stmt.step()) {
            val _item: OutboxAttachmentChunkEntity
            val _tmpAttachmentId: String
            _tmpAttachmentId = _stmt.getText(_cursorIndexOfAttachmentId)
            val _tmpChunkIndex: Int
            // chunkIndex is stored as a 64-bit integer and narrowed with toInt().
            _tmpChunkIndex = _stmt.getLong(_cursorIndexOfChunkIndex).toInt()
            val _tmpBytes: ByteArray
            _tmpBytes = _stmt.getBlob(_cursorIndexOfBytes)
            _item = OutboxAttachmentChunkEntity(_tmpAttachmentId,_tmpChunkIndex,_tmpBytes)
            _result.add(_item)
        }
        return _result
    } finally {
        // The statement is closed even if binding or reading throws.
        _stmt.close()
    }
}
