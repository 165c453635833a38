/*
 * Binds a retry count, an optional error text and a command id to a caller-supplied statement,
 * runs it once and returns the changed-row count.
 */
package ai.openclaw.app.chat

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

/** Stores the retry state of one command and returns how many rows changed. */
internal class ClaimQueuedForSendingQuery(
  private val sql: String,
  private val retryCount: Int,
  private val lastError: String?,
  private val id: String,
) : suspend (SQLiteConnection) -> Int {
  public override suspend operator fun invoke(_connection: SQLiteConnection): Int {
    val _sql: String = sql
    return _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, retryCount.toLong())
      _argIndex = 2
      // A null error goes in as SQL NULL, since bindText needs a string.
      if (lastError == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, lastError)
      }
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      _stmt.step()
      // This is read right after the single step, so 0 means the statement changed no row.
      getTotalChangedRows(_connection).toInt()
    }
  }
}
