/*
 * Inserts one OutboxCommandEntity into outbox_commands. Any constraint conflict aborts the
 * statement with an error instead of replacing the stored command. bind fills the eleven
 * placeholders in the same order as the column list. Slots 1 to 8 come from non-null fields, and
 * slots 9 to 11 may be NULL.
 */
package ai.openclaw.app.chat

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal class OutboxCommandAbortInsertAdapter : EntityInsertAdapter<OutboxCommandEntity>() {
  /**
   * OR ABORT rolls back only this statement's changes and raises the conflict to the caller.
   */
  override fun createQuery(): String =
    "INSERT OR ABORT INTO `outbox_commands` (`id`,`gatewayId`,`sessionKey`,`text`," +
      "`thinkingLevel`,`createdAtMs`,`status`,`retryCount`,`lastError`,`gatedEpoch`," +
      "`ownerAgentId`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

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
    // retryCount is an Int, widened for bindLong.
    statement.bindLong(8, entity.retryCount.toLong())
    // lastError, gatedEpoch and ownerAgentId are each copied to a local so the null check and the
    // bind see one value. Null becomes SQL NULL.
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
      // gatedEpoch is a Long, so it binds as an integer.
      statement.bindLong(10, _tmpGatedEpoch)
    }
    val _tmpOwnerAgentId = entity.ownerAgentId
    if (_tmpOwnerAgentId == null) {
      statement.bindNull(11)
    } else {
      // ownerAgentId is nullable here, although the admission entity's ownerAgentId binds as
      // non-null text.
      statement.bindText(11, _tmpOwnerAgentId)
    }
  }
}
