/*
 * Runs a caller-supplied count query for one gateway id and returns the first column as Int.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection

internal suspend fun countOutboxRows(
  connection: SQLiteConnection,
  sql: String,
  gatewayId: String,
): Int {
  val stmt = connection.prepare(sql)
  try {
    val argIndex = 1
    stmt.bindText(argIndex, gatewayId)
    // Yields 0 when the query returns no row.
    return if (stmt.step()) stmt.getLong(0).toInt() else 0
  } finally {
    stmt.close()
  }
}
