/*
 * Runs a six-parameter write and returns the connection's changed-row count read just after the
 * step, so a result of 0 means the statement changed no row.
 */
package ai.openclaw.app.chat

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun requeueForRetry(
    _connection: SQLiteConnection,
    _sql: String,
    replacementId: String,
    createdAtMs: Long,
    gatedEpoch: Long?,
    ownerAgentId: String?,
    id: String,
    gatewayId: String,
): Int {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, replacementId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, createdAtMs)
        _argIndex = 3
        // When gatedEpoch or ownerAgentId is null it is bound as SQL NULL instead of being
        // skipped, which keeps id and gatewayId at positions 5 and 6.
        if (gatedEpoch == null) {
            _stmt.bindNull(_argIndex)
        } else {
            _stmt.bindLong(_argIndex, gatedEpoch)
        }
        _argIndex = 4
        if (ownerAgentId == null) {
            _stmt.bindNull(_argIndex)
        } else {
            _stmt.bindText(_argIndex, ownerAgentId)
        }
        _argIndex = 5
        _stmt.bindText(_argIndex, id)
        _argIndex = 6
        _stmt.bindText(_argIndex, gatewayId)
        _stmt.step()
        // The count is read right after step and before close, so it reflects this statement and
        // not a later one on the same connection.
        return getTotalChangedRows(_connection)
    } finally {
        _stmt.close()
    }
}
