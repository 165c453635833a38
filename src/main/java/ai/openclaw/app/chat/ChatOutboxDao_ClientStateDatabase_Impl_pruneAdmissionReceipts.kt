/*
 * Runs a write whose SQL takes five placeholders: gatewayId and ownerAgentId at 1 and 2, the same
 * pair again at 3 and 4, and keep at 5.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun pruneAdmissionReceipts(
    _connection: SQLiteConnection,
    _sql: String,
    gatewayId: String,
    ownerAgentId: String,
    keep: Int,
) {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
        _stmt.bindText(_argIndex, gatewayId)
        _argIndex = 2
        _stmt.bindText(_argIndex, ownerAgentId)
        _argIndex = 3
        // The pair is bound a second time because each placeholder position is bound on its own;
        // if 3 or 4 were left unbound, SQLite would read them as NULL.
        _stmt.bindText(_argIndex, gatewayId)
        _argIndex = 4
        _stmt.bindText(_argIndex, ownerAgentId)
        _argIndex = 5
        _stmt.bindLong(_argIndex, keep.toLong())
        _stmt.step()
    } finally {
        _stmt.close()
    }
}
