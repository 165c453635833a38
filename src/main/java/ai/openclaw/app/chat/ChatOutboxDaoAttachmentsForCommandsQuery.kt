/*
 * Loads attachment metadata rows for a set of command ids and maps each row to an
 * OutboxAttachmentEntity. Each id is bound, in list order, to consecutive placeholders starting at
 * 1, so sql needs one placeholder per id. The columns are then resolved by name and every row is
 * read. With an empty commandIds nothing is bound, and the result list is empty whenever no rows
 * match.
 */
package ai.openclaw.app.chat

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public suspend fun chatOutboxDaoAttachmentsForCommandsQuery(
    connection: SQLiteConnection,
    sql: String,
    commandIds: List<String>,
): List<OutboxAttachmentEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        var _argIndex: Int = 1
        // For example, ["a","b","c"] binds "a" to 1, "b" to 2 and "c" to 3, and _argIndex ends at
        // 4. Duplicate ids are bound again, each in its own slot.
        for (_item: String in commandIds) {
            _stmt.bindText(_argIndex, _item)
            _argIndex++
        }
        val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cursorIndexOfCommandId: Int = getColumnIndexOrThrow(_stmt, "commandId")
        val _cursorIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _cursorIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _cursorIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _cursorIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _cursorIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _cursorIndexOfByteLength: Int = getColumnIndexOrThrow(_stmt, "byteLength")
        val _result: MutableList<OutboxAttachmentEntity> = mutableListOf<OutboxAttachmentEntity>()
        while (_stmt.step()) {
            val _item_1: OutboxAttachmentEntity
            val _tmpId: String
            _tmpId = _stmt.getText(_cursorIndexOfId)
            val _tmpCommandId: String
            _tmpCommandId = _stmt.getText(_cursorIndexOfCommandId)
            val _tmpPosition: Int
            // position is narrowed from the stored 64-bit value with toInt().
            _tmpPosition = _stmt.getLong(_cursorIndexOfPosition).toInt()
            val _tmpType: String
            _tmpType = _stmt.getText(_cursorIndexOfType)
            val _tmpMimeType: String
            _tmpMimeType = _stmt.getText(_cursorIndexOfMimeType)
            val _tmpFileName: String
            _tmpFileName = _stmt.getText(_cursorIndexOfFileName)
            // durationMs is the only nullable column here. A SQL NULL becomes null instead of
            // being read as a number.
            val _tmpDurationMs: Long?
            if (_stmt.isNull(_cursorIndexOfDurationMs)) {
                _tmpDurationMs = null
            } else {
                _tmpDurationMs = _stmt.getLong(_cursorIndexOfDurationMs)
            }
            val _tmpByteLength: Long
            _tmpByteLength = _stmt.getLong(_cursorIndexOfByteLength)
            // Arguments go in by position and must follow the OutboxAttachmentEntity constructor's
            // parameter order.
            _item_1 = OutboxAttachmentEntity(_tmpId,_tmpCommandId,_tmpPosition,_tmpType,_tmpMimeType,_tmpFileName,_tmpDurationMs,_tmpByteLength)
            _result.add(_item_1)
        }
        return _result
    } finally {
        _stmt.close()
    }
}
