package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection

/** Connection block that binds sessionKey and id to the given update statement and runs it. */
internal fun updateSessionKey(_sql: String, sessionKey: String, id: String): suspend (SQLiteConnection) -> Unit =
  { _connection ->
    val _stmt = _connection.prepare(_sql)
    try {
      // _sql must take sessionKey at placeholder 1 and id at 2; both bind as text.
      var _argIndex = 1
      _stmt.bindText(_argIndex, sessionKey)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
