/*
 * Binds a retry count, an optional error text and an id into a caller-supplied statement, runs it
 * once and returns how many rows it changed, always closing the statement.
 */
package ai.openclaw.app.chat

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

internal suspend fun claimQueuedForSending(
  connection: SQLiteConnection,
  sql: String,
  retryCount: Int,
  lastError: String?,
  id: String,
): Int {
  val _stmt = connection.prepare(sql)
  try {
    var _argIndex = 1
    _stmt.bindLong(_argIndex, retryCount.toLong())
    _argIndex = 2
    if (lastError == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindText(_argIndex, lastError)
    }
    _argIndex = 3
    _stmt.bindText(_argIndex, id)
    _stmt.step()
    // This counts the changes made on this connection by the step above, so 0 means the statement
    // touched no rows.
    return getTotalChangedRows(connection).toInt()
  } finally {
    _stmt.close()
  }
}
