/*
 * Prepares the supplied SQL, binds error as text to position 1, steps it once without reading any
 * row, and closes the statement even if binding or stepping throws.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("LocalVariableName", "RedundantVisibilityModifier")
internal class FailAllSendingQuery(
  private val sql: String,
  private val error: String,
) {
  public suspend operator fun invoke(_connection: SQLiteConnection) {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, error)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
}
