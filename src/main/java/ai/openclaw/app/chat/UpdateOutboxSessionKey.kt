/*
 * Runs a caller-supplied update whose first placeholder takes the session key and second takes the
 * id, closing the statement even on failure.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection

internal suspend fun updateOutboxSessionKey(
  connection: SQLiteConnection,
  sql: String,
  sessionKey: String,
  id: String,
) {
  val statement = connection.prepare(sql)
  try {
    statement.bindText(1, sessionKey)
    statement.bindText(2, id)
    statement.step()
  } finally {
    statement.close()
  }
}
