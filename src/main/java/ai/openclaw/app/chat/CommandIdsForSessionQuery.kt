/*
 * Binds a gateway id, a session key and an owner agent id, in that order, to the caller-supplied
 * query's three placeholders and collects the first column of each result row as a string.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection

/** Lists the ids of the outbox commands of one session and owner agent. */
internal class CommandIdsForSessionQuery(
  private val sql: String,
  private val gatewayId: String,
  private val sessionKey: String,
  private val ownerAgentId: String,
) : suspend (SQLiteConnection) -> List<String> {
  public override suspend operator fun invoke(_connection: SQLiteConnection): List<String> {
    val _sql: String = sql
    return _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, gatewayId)
      _argIndex = 2
      _stmt.bindText(_argIndex, sessionKey)
      _argIndex = 3
      _stmt.bindText(_argIndex, ownerAgentId)
      // An empty result yields an empty list, not null.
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
