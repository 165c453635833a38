/*
 * Reads every row the given SQL returns into OutboxCommandEntity objects, one per row, in the
 * order the statement yields them. Column positions are looked up by name once, before any row is
 * stepped, so the SQL may select its columns in any order. All eleven names must be present, or
 * getColumnIndexOrThrow throws before any row is read. No arguments are bound, and an empty result
 * gives an empty list.
 */
package ai.openclaw.app.chat

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public suspend fun chatOutboxDaoAllCommandsQuery(connection: SQLiteConnection, sql: String): List<OutboxCommandEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cursorIndexOfGatewayId: Int = getColumnIndexOrThrow(_stmt, "gatewayId")
        val _cursorIndexOfSessionKey: Int = getColumnIndexOrThrow(_stmt, "sessionKey")
        val _cursorIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _cursorIndexOfThinkingLevel: Int = getColumnIndexOrThrow(_stmt, "thinkingLevel")
        val _cursorIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _cursorIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _cursorIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _cursorIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _cursorIndexOfGatedEpoch: Int = getColumnIndexOrThrow(_stmt, "gatedEpoch")
        val _cursorIndexOfOwnerAgentId: Int = getColumnIndexOrThrow(_stmt, "ownerAgentId")
        val _result: MutableList<OutboxCommandEntity> = mutableListOf<OutboxCommandEntity>()
        // step() returns true while a row is available and false after the last one. Each pass
        // builds a fresh entity from the current row.
        while (_stmt.step()) {
            val _item: OutboxCommandEntity
            val _tmpId: String
            _tmpId = _stmt.getText(_cursorIndexOfId)
            val _tmpGatewayId: String
            _tmpGatewayId = _stmt.getText(_cursorIndexOfGatewayId)
            val _tmpSessionKey: String
            _tmpSessionKey = _stmt.getText(_cursorIndexOfSessionKey)
            val _tmpText: String
            _tmpText = _stmt.getText(_cursorIndexOfText)
            val _tmpThinkingLevel: String
            _tmpThinkingLevel = _stmt.getText(_cursorIndexOfThinkingLevel)
            val _tmpCreatedAtMs: Long
            _tmpCreatedAtMs = _stmt.getLong(_cursorIndexOfCreatedAtMs)
            val _tmpStatus: String
            _tmpStatus = _stmt.getText(_cursorIndexOfStatus)
            val _tmpRetryCount: Int
            // retryCount is read as a 64-bit integer and narrowed with toInt(), which keeps only
            // the low 32 bits. A stored value above Int.MAX_VALUE would wrap, for example
            // 2147483648 becomes -2147483648.
            _tmpRetryCount = _stmt.getLong(_cursorIndexOfRetryCount).toInt()
            // lastError, gatedEpoch and ownerAgentId are the nullable columns. isNull is checked
            // first so that a SQL NULL becomes Kotlin null rather than whatever getText or getLong
            // would return for it.
            val _tmpLastError: String?
            if (_stmt.isNull(_cursorIndexOfLastError)) {
                _tmpLastError = null
            } else {
                _tmpLastError = _stmt.getText(_cursorIndexOfLastError)
            }
            val _tmpGatedEpoch: Long?
            if (_stmt.isNull(_cursorIndexOfGatedEpoch)) {
                _tmpGatedEpoch = null
            } else {
                _tmpGatedEpoch = _stmt.getLong(_cursorIndexOfGatedEpoch)
            }
            val _tmpOwnerAgentId: String?
            if (_stmt.isNull(_cursorIndexOfOwnerAgentId)) {
                _tmpOwnerAgentId = null
            } else {
                _tmpOwnerAgentId = _stmt.getText(_cursorIndexOfOwnerAgentId)
            }
            // Values are passed by position, so their order must match the OutboxCommandEntity
            // constructor's parameter order.
            _item = OutboxCommandEntity(_tmpId,_tmpGatewayId,_tmpSessionKey,_tmpText,_tmpThinkingLevel,_tmpCreatedAtMs,_tmpStatus,_tmpRetryCount,_tmpLastError,_tmpGatedEpoch,_tmpOwnerAgentId)
            _result.add(_item)
        }
        return _result
    } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a read
        // throws.
        _stmt.close()
    }
}
