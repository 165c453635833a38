/*
 * Binds a gateway id to a caller-supplied query and maps every result row to an
 * OutboxCommandEntity, keeping the query's row order. Column positions are looked up by name once,
 * before the loop, and reused for each row, and all eleven names must be present. An empty result
 * gives an empty list.
 */
package ai.openclaw.app.chat

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

/** Reads all outbox commands of one gateway. */
internal class CommandsQuery(
  private val sql: String,
  private val gatewayId: String,
) : suspend (SQLiteConnection) -> List<OutboxCommandEntity> {
  public override suspend operator fun invoke(_connection: SQLiteConnection): List<OutboxCommandEntity> {
    val _sql: String = sql
    return _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, gatewayId)
      // Each lookup throws when the result has no column of that name, so a query missing one
      // fails before any row is mapped.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfGatewayId: Int = getColumnIndexOrThrow(_stmt, "gatewayId")
      val _columnIndexOfSessionKey: Int = getColumnIndexOrThrow(_stmt, "sessionKey")
      val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
      val _columnIndexOfThinkingLevel: Int = getColumnIndexOrThrow(_stmt, "thinkingLevel")
      val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
      val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
      val _columnIndexOfGatedEpoch: Int = getColumnIndexOrThrow(_stmt, "gatedEpoch")
      val _columnIndexOfOwnerAgentId: Int = getColumnIndexOrThrow(_stmt, "ownerAgentId")
      buildList<OutboxCommandEntity> {
        // step returns false after the last row, which ends the loop; three rows give a list of
        // three entities.
        while (_stmt.step()) {
          val _item: OutboxCommandEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpGatewayId: String
          _tmpGatewayId = _stmt.getText(_columnIndexOfGatewayId)
          val _tmpSessionKey: String
          _tmpSessionKey = _stmt.getText(_columnIndexOfSessionKey)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpThinkingLevel: String
          _tmpThinkingLevel = _stmt.getText(_columnIndexOfThinkingLevel)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpRetryCount: Int
          // The count is stored as an integer, read as a Long and narrowed to Int, so a stored 4
          // becomes 4.
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          // The three nullable columns, lastError, gatedEpoch and ownerAgentId, are checked with
          // isNull first and become Kotlin null; the other eight are read directly.
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpGatedEpoch: Long?
          if (_stmt.isNull(_columnIndexOfGatedEpoch)) {
            _tmpGatedEpoch = null
          } else {
            _tmpGatedEpoch = _stmt.getLong(_columnIndexOfGatedEpoch)
          }
          val _tmpOwnerAgentId: String?
          if (_stmt.isNull(_columnIndexOfOwnerAgentId)) {
            _tmpOwnerAgentId = null
          } else {
            _tmpOwnerAgentId = _stmt.getText(_columnIndexOfOwnerAgentId)
          }
          // Named arguments match each read value to its field, independent of the column order in
          // the query.
          _item = OutboxCommandEntity(
            id = _tmpId,
            gatewayId = _tmpGatewayId,
            sessionKey = _tmpSessionKey,
            text = _tmpText,
            thinkingLevel = _tmpThinkingLevel,
            createdAtMs = _tmpCreatedAtMs,
            status = _tmpStatus,
            retryCount = _tmpRetryCount,
            lastError = _tmpLastError,
            gatedEpoch = _tmpGatedEpoch,
            ownerAgentId = _tmpOwnerAgentId,
          )
          // Entities are appended in step order, so the list follows whatever ordering the query
          // applies.
          add(_item)
        }
      }
    }
  }
}
