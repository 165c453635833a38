/*
 * Prepares the supplied SQL on the given connection, binds error, gatewayId and fromStatus as text
 * at positions 1 to 3 and cutoffMs as a long at 4, then steps it once.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("LocalVariableName", "RedundantVisibilityModifier")
internal class ExpireStatusAtOrBeforeQuery(
  private val sql: String,
  private val error: String,
  private val gatewayId: String,
  private val fromStatus: String,
  private val cutoffMs: Long,
) {
  public suspend operator fun invoke(_connection: SQLiteConnection) {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, error)
      _argIndex = 2
      _stmt.bindText(_argIndex, gatewayId)
      _argIndex = 3
      _stmt.bindText(_argIndex, fromStatus)
      _argIndex = 4
      _stmt.bindLong(_argIndex, cutoffMs)
      // Stepped once with its result ignored, so no rows are read back to the caller.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
}
