package ai.openclaw.app.chat

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

internal suspend fun deleteAdmissionReceipt(
  connection: SQLiteConnection,
  sql: String,
  id: String,
): Int {
  val stmt = connection.prepare(sql)
  try {
    val argIndex = 1
    stmt.bindText(argIndex, id)
    stmt.step()
    // The change count comes from the delete just stepped, so nothing may run between.
    return getTotalChangedRows(connection).toInt()
  } finally {
    stmt.close()
  }
}
