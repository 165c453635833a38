/*
 * Writes one OutboxCommandEntity into outbox_commands and overwrites any row it conflicts with.
 * bind fills the eleven placeholders in column order. The first eight values are non-null, and
 * lastError, gatedEpoch and ownerAgentId may each bind as NULL.
 */
package ai.openclaw.app.chat

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal class OutboxCommandReplaceInsertAdapter : EntityInsertAdapter<OutboxCommandEntity>() {
  /**
   * OR REPLACE deletes the conflicting row before inserting, so this adapter can rewrite a stored
   * command wholesale, for example with a new status or retryCount.
   */
  override fun createQuery(): String =
    "INSERT OR REPLACE INTO `outbox_commands` (`id`,`gatewayId`,`sessionKey`," +
      "`text`,`thinkingLevel`,`createdAtMs`,`status`,`retryCount`,`lastError`," +
      "`gatedEpoch`,`ownerAgentId`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

  override fun bind(
    statement: SQLiteStatement,
    entity: OutboxCommandEntity,
  ) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.gatewayId)
    statement.bindText(3, entity.sessionKey)
    statement.bindText(4, entity.text)
    statement.bindText(5, entity.thinkingLevel)
    statement.bindLong(6, entity.createdAtMs)
    statement.bindText(7, entity.status)
    // retryCount is widened from Int to Long.
    statement.bindLong(8, entity.retryCount.toLong())
    // Each nullable field is read once into a local. Null binds SQL NULL at its slot, and any
    // other value binds as text or a long.
    val _tmpLastError = entity.lastError
    if (_tmpLastError == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpLastError)
    }
    val _tmpGatedEpoch = entity.gatedEpoch
    if (_tmpGatedEpoch == null) {
      statement.bindNull(10)
    } else {
      statement.bindLong(10, _tmpGatedEpoch)
    }
    val _tmpOwnerAgentId = entity.ownerAgentId
    if (_tmpOwnerAgentId == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpOwnerAgentId)
    }
  }
}
