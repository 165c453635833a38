/*
 * Binds status, retry count, optional error and id to placeholders one to four in that order, runs
 * the update, and returns the changed-row count.
 */
package ai.openclaw.app.chat

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

internal suspend fun updateOutboxStatus(
  connection: SQLiteConnection,
  sql: String,
  status: String,
  retryCount: Int,
  lastError: String?,
  id: String,
): Int {
  val statement = connection.prepare(sql)
  return try {
    statement.bindText(1, status)
    statement.bindLong(2, retryCount.toLong())
    // A null error is bound as SQL NULL rather than as text.
    if (lastError == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, lastError)
    }
    statement.bindText(4, id)
    statement.step()
    // The count is read on the same connection right after step, before the statement closes.
    getTotalChangedRows(connection)
  } finally {
    statement.close()
  }
}
