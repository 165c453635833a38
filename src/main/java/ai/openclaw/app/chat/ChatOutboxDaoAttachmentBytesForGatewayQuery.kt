/*
 * Binds gatewayId to the first placeholder, steps once and returns column 0 of that row as a Long.
 * When the query yields no row, it returns 0 instead.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public suspend fun chatOutboxDaoAttachmentBytesForGatewayQuery(
    connection: SQLiteConnection,
    sql: String,
    gatewayId: String,
): Long {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    var _argIndex: Int = 1
    try {
        _stmt.bindText(_argIndex, gatewayId)
        val _result: Long
        if (_stmt.step()) {
            val _tmp: Long
            _tmp = _stmt.getLong(0)
            _result = _tmp
        } else {
            _result = 0L
        }
        return _result
    } finally {
        _stmt.close()
    }
}
