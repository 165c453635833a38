/*
 * Queries by gatewayId and returns the first column of the first row as a Long, or null when there
 * is no value.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun maxCreatedAt(_connection: SQLiteConnection, _sql: String, gatewayId: String): Long? {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
        _stmt.bindText(_argIndex, gatewayId)
        val _result: Long?
        if (_stmt.step()) {
            // A NULL column and a missing row both give null, so the caller cannot tell them
            // apart.
            if (_stmt.isNull(0)) {
                _result = null
            } else {
                _result = _stmt.getLong(0)
            }
        } else {
            _result = null
        }
        return _result
    } finally {
        _stmt.close()
    }
}
