/*
 * Reads every row returned by the SQL given at construction and turns each one into a
 * ComposerSendAdmissionEntity built from the four text columns id, gatewayId, ownerAgentId and
 * sessionKey. A new statement is prepared on each invoke, so one instance can run many times on a
 * connection.
 */
package ai.openclaw.app.chat

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint:standard:class-signature", "ktlint:standard:init", "ktlint:standard:annotation")
internal class AllAdmissionReceiptsQuery(
  private val sql: String,
) {
  public suspend operator fun invoke(connection: SQLiteConnection): List<ComposerSendAdmissionEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      // Column positions are looked up by name once, before any row is read, so the SQL may list
      // its columns in any order. A missing column throws before stepping starts.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfGatewayId: Int = getColumnIndexOrThrow(_stmt, "gatewayId")
      val _columnIndexOfOwnerAgentId: Int = getColumnIndexOrThrow(_stmt, "ownerAgentId")
      val _columnIndexOfSessionKey: Int = getColumnIndexOrThrow(_stmt, "sessionKey")
      val _result: MutableList<ComposerSendAdmissionEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: ComposerSendAdmissionEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpGatewayId: String
        _tmpGatewayId = _stmt.getText(_columnIndexOfGatewayId)
        val _tmpOwnerAgentId: String
        _tmpOwnerAgentId = _stmt.getText(_columnIndexOfOwnerAgentId)
        val _tmpSessionKey: String
        _tmpSessionKey = _stmt.getText(_columnIndexOfSessionKey)
        _item = ComposerSendAdmissionEntity(_tmpId, _tmpGatewayId, _tmpOwnerAgentId, _tmpSessionKey)
        _result.add(_item)
      }
      return _result
    } finally {
      // Closing in finally releases the prepared statement whether the loop returns or a read
      // throws.
      _stmt.close()
    }
  }
}
