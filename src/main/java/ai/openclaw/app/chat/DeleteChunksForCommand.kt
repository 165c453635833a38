/*
 * Executes the given statement once with commandId bound as parameter 1; nothing is returned.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection

suspend fun deleteChunksForCommand(
  connection: SQLiteConnection,
  sql: String,
  commandId: String,
) {
  val stmt = connection.prepare(sql)
  try {
    stmt.bindText(1, commandId)
    stmt.step()
  } finally {
    // Closing in finally releases the prepared statement even if bind or step throws.
    stmt.close()
  }
}
