/*
 * Runs a caller-supplied query on an open connection and maps every result row to a
 * ComposerSendAdmissionEntity, returning the entities in row order. The query must return columns
 * named id, gatewayId, ownerAgentId and sessionKey. Columns are found by name, so their order does
 * not matter and any extra columns are ignored.
 */
package ai.openclaw.app.chat

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal suspend fun readAllAdmissionReceipts(connection: SQLiteConnection, sql: String): List<ComposerSendAdmissionEntity> {
  // The prepared statement belongs to this function and is closed in the finally block, whether
  // mapping succeeds or throws.
  val stmt = connection.prepare(sql)
  try {
    // Each column index is looked up once before stepping. A missing column throws here, before
    // any row is read.
    val _columnIndexOfId = getColumnIndexOrThrow(stmt, "id")
    val _columnIndexOfGatewayId = getColumnIndexOrThrow(stmt, "gatewayId")
    val _columnIndexOfOwnerAgentId = getColumnIndexOrThrow(stmt, "ownerAgentId")
    val _columnIndexOfSessionKey = getColumnIndexOrThrow(stmt, "sessionKey")
    val _result = mutableListOf<ComposerSendAdmissionEntity>()
    // step returns false once the rows run out, so an empty result gives an empty list.
    while (stmt.step()) {
      val _item: ComposerSendAdmissionEntity
      val _tmpId: String
      // All four columns are read with getText, and none is checked for NULL.
      _tmpId = stmt.getText(_columnIndexOfId)
      val _tmpGatewayId: String
      _tmpGatewayId = stmt.getText(_columnIndexOfGatewayId)
      val _tmpOwnerAgentId: String
      _tmpOwnerAgentId = stmt.getText(_columnIndexOfOwnerAgentId)
      val _tmpSessionKey: String
      _tmpSessionKey = stmt.getText(_columnIndexOfSessionKey)
      _item =
          ComposerSendAdmissionEntity(
            id = _tmpId,
            gatewayId = _tmpGatewayId,
            ownerAgentId = _tmpOwnerAgentId,
            sessionKey = _tmpSessionKey,
          )
      _result.add(_item)
    }
    // The list is returned before finally runs, and the statement is still closed.
    return _result
  } finally {
    stmt.close()
  }
}
