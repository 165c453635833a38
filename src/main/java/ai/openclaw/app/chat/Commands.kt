/*
 * Binds a gateway id into a caller-supplied query and maps every result row to an
 * OutboxCommandEntity, returning them in the order the query yields them, or an empty list when
 * there are none. Column positions are resolved by name once, before the loop, and reused for each
 * row. The statement is closed in the finally block even if a lookup or read throws.
 */
package ai.openclaw.app.chat

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

internal fun commands(
  connection: SQLiteConnection,
  sql: String,
  gatewayId: String,
): List<OutboxCommandEntity> {
  val _stmt = connection.prepare(sql)
  try {
    var _argIndex = 1
    _stmt.bindText(_argIndex, gatewayId)
    // Each lookup throws if one of the eleven named columns is absent from the result, so the
    // query must select each one under this exact name, and a missing column fails before any row
    // is read.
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
    val _result: MutableList<OutboxCommandEntity> = mutableListOf()
    // Each step advances one row and returns false after the last, which ends the loop, and each
    // row is appended as it is read.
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
      // The stored integer comes back as a Long, and toInt keeps only its low 32 bits, so
      // 4294967298 would become 2.
      _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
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
      _item =
          OutboxCommandEntity(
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
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}
