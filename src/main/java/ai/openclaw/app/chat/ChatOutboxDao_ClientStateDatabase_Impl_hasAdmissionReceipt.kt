/*
 * Runs a one-parameter query for id and reads the first column of the first row as a flag.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun hasAdmissionReceipt(_connection: SQLiteConnection, _sql: String, id: String): Boolean {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
        _stmt.bindText(_argIndex, id)
        val _result: Boolean
        if (_stmt.step()) {
            // Any nonzero value reads as true; a query that returns no row gives false.
            _result = _stmt.getLong(0).toInt() != 0
        } else {
            _result = false
        }
        return _result
    } finally {
        _stmt.close()
    }
}
