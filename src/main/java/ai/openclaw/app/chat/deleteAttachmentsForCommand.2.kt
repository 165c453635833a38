package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection

internal suspend fun deleteAttachmentsForCommand(
  connection: SQLiteConnection,
  sql: String,
  commandId: String,
) {
  val stmt = connection.prepare(sql)
  try {
    val argIndex = 1
    stmt.bindText(argIndex, commandId)
    // One step runs the delete; finally closes the statement even when it throws.
    stmt.step()
  } finally {
    stmt.close()
  }
}
