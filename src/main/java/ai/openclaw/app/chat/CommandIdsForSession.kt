/*
 * Binds the gateway id, session key and owner agent id, in that order, to a caller-supplied
 * query's three placeholders and returns the first column of each row as a list of strings, which
 * is empty when nothing matches.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection

internal fun commandIdsForSession(
  connection: SQLiteConnection,
  sql: String,
  gatewayId: String,
  sessionKey: String,
  ownerAgentId: String,
): List<String> {
  val _stmt = connection.prepare(sql)
  try {
    var _argIndex = 1
    _stmt.bindText(_argIndex, gatewayId)
    _argIndex = 2
    _stmt.bindText(_argIndex, sessionKey)
    _argIndex = 3
    _stmt.bindText(_argIndex, ownerAgentId)
    val _result: MutableList<String> = mutableListOf()
    while (_stmt.step()) {
      val _item: String
      _item = _stmt.getText(0)
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}
