/*
 * Runs a caller-supplied update whose first placeholder takes the timestamp and second takes the
 * id, closing the statement whether or not step throws.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection

internal suspend fun updateOutboxCreatedAt(
  connection: SQLiteConnection,
  sql: String,
  createdAtMs: Long,
  id: String,
) {
  val statement = connection.prepare(sql)
  try {
    statement.bindLong(1, createdAtMs)
    statement.bindText(2, id)
    statement.step()
  } finally {
    statement.close()
  }
}
