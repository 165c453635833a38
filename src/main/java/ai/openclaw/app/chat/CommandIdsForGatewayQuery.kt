/*
 * Binds a gateway id to the caller-supplied query's only placeholder and collects the first column
 * of every result row as a string, keeping the query's row order.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection

/** Lists the ids of the outbox commands of one gateway. */
internal class CommandIdsForGatewayQuery(
  private val sql: String,
  private val gatewayId: String,
) : suspend (SQLiteConnection) -> List<String> {
  public override suspend operator fun invoke(_connection: SQLiteConnection): List<String> {
    val _sql: String = sql
    return _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, gatewayId)
      // No matching rows gives an empty list.
      buildList<String> {
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          add(_item)
        }
      }
    }
  }
}
