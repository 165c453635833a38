/*
 * Binds six parameters into the supplied SQL, steps it once and returns the connection's
 * changed-row count, so the caller learns whether the statement changed anything.
 */
package ai.openclaw.app.chat

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("LocalVariableName", "RedundantVisibilityModifier")
internal class RequeueForRetryQuery(
  private val sql: String,
  private val replacementId: String,
  private val createdAtMs: Long,
  private val gatedEpoch: Long?,
  private val ownerAgentId: String?,
  private val id: String,
  private val gatewayId: String,
) {
  public suspend operator fun invoke(_connection: SQLiteConnection): Int {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, replacementId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, createdAtMs)
      _argIndex = 3
      val _tmpGatedEpoch: Long? = gatedEpoch
      // A null gatedEpoch binds SQL NULL at position 3 rather than a number; ownerAgentId at
      // position 4 follows the same rule.
      if (_tmpGatedEpoch == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, _tmpGatedEpoch)
      }
      _argIndex = 4
      val _tmpOwnerAgentId: String? = ownerAgentId
      if (_tmpOwnerAgentId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, _tmpOwnerAgentId)
      }
      _argIndex = 5
      _stmt.bindText(_argIndex, id)
      _argIndex = 6
      _stmt.bindText(_argIndex, gatewayId)
      _stmt.step()
      // Read after step() so the count reflects this statement, for example 0 when it changed
      // nothing.
      return getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }
}
