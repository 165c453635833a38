/*
 * Runs a caller-supplied SQL query on the given connection and turns each result row into an
 * OutboxCommandEntity, keeping the order in which the query returns rows. Column positions are
 * looked up by name once, before any row is read, and then reused for every row. The statement is
 * closed in the finally block whether mapping succeeds or throws.
 */
package ai.openclaw.app.chat

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

suspend fun allCommandsQuery(connection: SQLiteConnection, sql: String): List<OutboxCommandEntity> {
  val _stmt = connection.prepare(sql)

  return try {
    // Each lookup throws if the result set has no column with that exact name, so the SQL must
    // expose all eleven names; their order in the SELECT does not matter.
    val _columnIndexOfId = getColumnIndexOrThrow(_stmt, "id")

    val _columnIndexOfGatewayId = getColumnIndexOrThrow(_stmt, "gatewayId")

    val _columnIndexOfSessionKey = getColumnIndexOrThrow(_stmt, "sessionKey")

    val _columnIndexOfText = getColumnIndexOrThrow(_stmt, "text")

    val _columnIndexOfThinkingLevel = getColumnIndexOrThrow(_stmt, "thinkingLevel")

    val _columnIndexOfCreatedAtMs = getColumnIndexOrThrow(_stmt, "createdAtMs")

    val _columnIndexOfStatus = getColumnIndexOrThrow(_stmt, "status")

    val _columnIndexOfRetryCount = getColumnIndexOrThrow(_stmt, "retryCount")

    val _columnIndexOfLastError = getColumnIndexOrThrow(_stmt, "lastError")

    val _columnIndexOfGatedEpoch = getColumnIndexOrThrow(_stmt, "gatedEpoch")

    val _columnIndexOfOwnerAgentId = getColumnIndexOrThrow(_stmt, "ownerAgentId")

    buildList {
      while(_stmt.step()) {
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
        // The column is read as a Long and narrowed with toInt(), which keeps only the low 32 bits
        // of values outside the Int range.
        _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
        // Only lastError, gatedEpoch and ownerAgentId are nullable, so only these three are
        // checked with isNull before being read; the columns above are read directly.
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
        // The constructor arguments are positional, so this order must match OutboxCommandEntity's
        // parameter order.
        _item =
            OutboxCommandEntity(_tmpId,_tmpGatewayId,_tmpSessionKey,_tmpText,_tmpThinkingLevel,_tmpCreatedAtMs,_tmpStatus,_tmpRetryCount,_tmpLastError,_tmpGatedEpoch,_tmpOwnerAgentId)
        add(_item)
      }
    }
  } finally {
    _stmt.close()
  }
}
