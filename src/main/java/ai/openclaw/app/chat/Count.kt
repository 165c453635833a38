/*
 * Runs the given query with gatewayId bound as parameter 1 and returns the first column of the
 * first row as an Int.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection

suspend fun count(
  connection: SQLiteConnection,
  sql: String,
  gatewayId: String,
): Int {
  val stmt = connection.prepare(sql)
  try {
    stmt.bindText(1, gatewayId)
    // When the query returns no row, the result is 0.
    return if (stmt.step()) stmt.getLong(0).toInt() else 0
  } finally {
    stmt.close()
  }
}
