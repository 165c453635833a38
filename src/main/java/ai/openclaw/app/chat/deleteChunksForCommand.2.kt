package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection

internal suspend fun deleteChunksForCommand(
  connection: SQLiteConnection,
  sql: String,
  commandId: String,
) {
  val stmt = connection.prepare(sql)
  try {
    val argIndex = 1
    stmt.bindText(argIndex, commandId)
    // The single step executes the delete; the statement is closed on every path.
    stmt.step()
  } finally {
    stmt.close()
  }
}
