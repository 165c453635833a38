/*
 * Binds attachmentId to placeholder 1 and collects column 0 of every row as a ByteArray, in the
 * order the statement returns the rows. No rows gives an empty list.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public suspend fun chatOutboxDaoChunksForAttachmentQuery(
    connection: SQLiteConnection,
    sql: String,
    attachmentId: String,
): List<ByteArray> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, attachmentId)
        val _result: MutableList<ByteArray> = mutableListOf<ByteArray>()
        while (_stmt.step()) {
            val _item: ByteArray
            _item = _stmt.getBlob(0)
            _result.add(_item)
        }
        return _result
    } finally {
        _stmt.close()
    }
}
