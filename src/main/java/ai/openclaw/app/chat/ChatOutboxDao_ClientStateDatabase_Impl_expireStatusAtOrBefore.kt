/*
 * Runs the caller's write statement with error, gatewayId, fromStatus and cutoffMs bound to
 * placeholders 1 to 4 in that order, then closes it.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun expireStatusAtOrBefore(_connection: SQLiteConnection, _sql: String, error: String, gatewayId: String, fromStatus: String, cutoffMs: Long) {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
        _stmt.bindText(_argIndex, error)
        _argIndex = 2
        _stmt.bindText(_argIndex, gatewayId)
        _argIndex = 3
        _stmt.bindText(_argIndex, fromStatus)
        _argIndex = 4
        _stmt.bindLong(_argIndex, cutoffMs)
        // One step runs the write; nothing is read back or returned, so how many rows changed is
        // not reported.
        _stmt.step()
    } finally {
        _stmt.close()
    }
}
