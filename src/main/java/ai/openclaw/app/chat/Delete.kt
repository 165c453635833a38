/*
 * Executes the given statement with id bound as parameter 1 and returns how many rows it changed.
 */
package ai.openclaw.app.chat

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

suspend fun delete(
  connection: SQLiteConnection,
  sql: String,
  id: String,
): Int {
  val stmt = connection.prepare(sql)
  try {
    stmt.bindText(1, id)
    stmt.step()
    // The count is read from the connection, not from the statement, so it must be taken right
    // after step on this connection.
    return getTotalChangedRows(connection).toInt()
  } finally {
    stmt.close()
  }
}
