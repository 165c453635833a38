/*
 * Runs the statement in sql once on the given connection, binding replacementId as its first
 * parameter and commandId as its second, and returns no rows or count.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("LocalVariableName", "RedundantVisibilityModifier")
internal class ReplaceAttachmentCommandIdQuery(
  private val sql: String,
  private val replacementId: String,
  private val commandId: String,
) {
  public suspend operator fun invoke(_connection: SQLiteConnection) {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, replacementId)
      _argIndex = 2
      _stmt.bindText(_argIndex, commandId)
      _stmt.step()
    } finally {
      // Closing in finally releases the prepared statement even when binding or stepping throws.
      _stmt.close()
    }
  }
}
