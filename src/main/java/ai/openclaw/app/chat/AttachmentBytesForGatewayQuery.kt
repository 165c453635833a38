/*
 * Binds gatewayId as the only parameter and returns the first column of the first row as a Long,
 * or 0 when the query returns no row.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection

suspend fun attachmentBytesForGatewayQuery(
  connection: SQLiteConnection,
  sql: String,
  gatewayId: String,
): Long {
  val _stmt = connection.prepare(sql)

  var _argIndex = 1

  return try {
    _stmt.bindText(_argIndex, gatewayId)

    val _result: Long
    if (_stmt.step()) {
      _result = _stmt.getLong(0)
    } else {
      _result = 0
    }
    _result
  } finally {
    _stmt.close()
  }
}
