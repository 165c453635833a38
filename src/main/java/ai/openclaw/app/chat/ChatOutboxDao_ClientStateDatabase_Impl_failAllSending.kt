/*
 * Runs the caller's statement with the error text bound to its only placeholder, steps it once,
 * and closes it in every case.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun failAllSending(_connection: SQLiteConnection, _sql: String, error: String) {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
        _stmt.bindText(_argIndex, error)
        _stmt.step()
    } finally {
        _stmt.close()
    }
}
