/*
 * Runs a two-parameter write, binding replacementId first and commandId second, then steps it once
 * and closes the statement.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun replaceAttachmentCommandId(_connection: SQLiteConnection, _sql: String, replacementId: String, commandId: String) {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
        _stmt.bindText(_argIndex, replacementId)
        _argIndex = 2
        _stmt.bindText(_argIndex, commandId)
        // Order matters: swapping the two binds would pass the ids in each other's roles.
        _stmt.step()
    } finally {
        _stmt.close()
    }
}
