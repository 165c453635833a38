/*
 * Executes the given statement once with commandId bound as parameter 1 and returns no count.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection

suspend fun deleteAttachmentsForCommand(
  connection: SQLiteConnection,
  sql: String,
  commandId: String,
) {
  val stmt = connection.prepare(sql)
  try {
    stmt.bindText(1, commandId)
    // A single step runs the statement; any rows it produces are not read.
    stmt.step()
  } finally {
    stmt.close()
  }
}
