/*
 * Prepares the supplied SQL, binds five parameters, steps it once without reading rows, and closes
 * the statement in a finally block so it is released even on failure.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("LocalVariableName", "RedundantVisibilityModifier")
internal class PruneAdmissionReceiptsQuery(
  private val sql: String,
  private val gatewayId: String,
  private val ownerAgentId: String,
  private val keep: Int,
) {
  public suspend operator fun invoke(_connection: SQLiteConnection) {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, gatewayId)
      _argIndex = 2
      _stmt.bindText(_argIndex, ownerAgentId)
      _argIndex = 3
      // gatewayId and ownerAgentId are bound twice, at 1 and 2 and again at 3 and 4, so the SQL
      // text must use them in that order in two places.
      _stmt.bindText(_argIndex, gatewayId)
      _argIndex = 4
      _stmt.bindText(_argIndex, ownerAgentId)
      _argIndex = 5
      _stmt.bindLong(_argIndex, keep.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
}
