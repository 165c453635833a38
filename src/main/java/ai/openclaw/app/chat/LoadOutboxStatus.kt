/*
 * Reads the first column of the first row matched by a caller-supplied query whose only parameter
 * is the id, closing the statement even if binding or stepping throws.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection

internal suspend fun loadOutboxStatus(
  connection: SQLiteConnection,
  sql: String,
  id: String,
): String? {
  val statement = connection.prepare(sql)
  return try {
    statement.bindText(1, id)
    if (statement.step()) {
      // Returns null both when no row matches and when the column holds SQL NULL.
      if (statement.isNull(0)) null else statement.getText(0)
    } else {
      null
    }
  } finally {
    statement.close()
  }
}
