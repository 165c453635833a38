/*
 * Runs a caller-supplied delete for one id and returns how many rows it changed.
 */
package ai.openclaw.app.chat

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

internal suspend fun deleteOutboxRow(
  connection: SQLiteConnection,
  sql: String,
  id: String,
): Int {
  val stmt = connection.prepare(sql)
  try {
    val argIndex = 1
    stmt.bindText(argIndex, id)
    stmt.step()
    // Read right after step, so the count covers this statement's changes.
    return getTotalChangedRows(connection).toInt()
  } finally {
    stmt.close()
  }
}
