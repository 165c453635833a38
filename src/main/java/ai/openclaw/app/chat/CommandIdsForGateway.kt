/*
 * Binds a gateway id into a caller-supplied query and returns the first column of every row as
 * text, in result order, or an empty list when nothing matches.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection

internal fun commandIdsForGateway(
  connection: SQLiteConnection,
  sql: String,
  gatewayId: String,
): List<String> {
  val _stmt = connection.prepare(sql)
  try {
    var _argIndex = 1
    _stmt.bindText(_argIndex, gatewayId)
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
