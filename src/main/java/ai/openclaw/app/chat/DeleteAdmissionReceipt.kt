/*
 * Executes the given statement for one receipt id, bound as parameter 1, and returns the number of
 * rows it changed.
 */
package ai.openclaw.app.chat

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

suspend fun deleteAdmissionReceipt(
  connection: SQLiteConnection,
  sql: String,
  id: String,
): Int {
  val stmt = connection.prepare(sql)
  try {
    stmt.bindText(1, id)
    stmt.step()
    // The count comes from the connection after step, so no other statement may run between the
    // two.
    return getTotalChangedRows(connection).toInt()
  } finally {
    stmt.close()
  }
}
