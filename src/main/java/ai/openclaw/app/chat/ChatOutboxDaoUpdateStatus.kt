package ai.openclaw.app.chat

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

/**
 * Connection block that binds status, retryCount, lastError (null when absent) and id to the given
 * update statement, runs it and returns the number of changed rows.
 */
internal fun updateStatus(
  _sql: String,
  status: String,
  retryCount: Int,
  lastError: String?,
  id: String,
): suspend (SQLiteConnection) -> Int =
  { _connection ->
    val _stmt = _connection.prepare(_sql)
    try {
      var _argIndex = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      _stmt.bindLong(_argIndex, retryCount.toLong())
      _argIndex = 3
      // A null lastError is stored as SQL NULL rather than as text.
      if (lastError == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, lastError)
      }
      _argIndex = 4
      _stmt.bindText(_argIndex, id)
      _stmt.step()
      // Read after step on the same connection; 0 means no row matched id.
      getTotalChangedRows(_connection).toInt()
    } finally {
      _stmt.close()
    }
  }
