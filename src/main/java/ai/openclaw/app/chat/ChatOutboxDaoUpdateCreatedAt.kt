package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection

/** Connection block that binds createdAtMs and id to the given update statement and runs it. */
internal fun updateCreatedAt(_sql: String, createdAtMs: Long, id: String): suspend (SQLiteConnection) -> Unit =
  { _connection ->
    val _stmt = _connection.prepare(_sql)
    try {
      // Placeholders are 1-based, so _sql must take createdAtMs first and id second, or the values
      // swap.
      var _argIndex = 1
      _stmt.bindLong(_argIndex, createdAtMs)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
