/*
 * Gives Room the insert statement and the parameter binding that write one OutboxCommandEntity
 * into outbox_commands. Because of OR ABORT, a constraint conflict fails the insert and keeps the
 * stored row. Eight fields are always bound as text or integers. lastError, gatedEpoch and
 * ownerAgentId are nullable and are written as SQL NULL when absent.
 */
package ai.openclaw.app.chat

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint:standard:class-signature", "ktlint:standard:init", "ktlint:standard:annotation")
internal class OutboxCommandInsertOrAbortAdapter() : EntityInsertAdapter<OutboxCommandEntity>() {
  protected override fun createQuery(): String =
    "INSERT OR ABORT INTO `outbox_commands` (`id`,`gatewayId`,`sessionKey`,`text`,`thinkingLevel`,`createdAtMs`,`status`,`retryCount`,`lastError`,`gatedEpoch`,`ownerAgentId`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: OutboxCommandEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.gatewayId)
    statement.bindText(3, entity.sessionKey)
    statement.bindText(4, entity.text)
    statement.bindText(5, entity.thinkingLevel)
    statement.bindLong(6, entity.createdAtMs)
    statement.bindText(7, entity.status)
    // retryCount is an Int and is widened because bindLong only takes a Long.
    statement.bindLong(8, entity.retryCount.toLong())
    // Each nullable field needs its own bindNull branch, since bindText and bindLong accept only
    // non-null values.
    val _tmpLastError: String? = entity.lastError
    if (_tmpLastError == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpLastError)
    }
    val _tmpGatedEpoch: Long? = entity.gatedEpoch
    if (_tmpGatedEpoch == null) {
      statement.bindNull(10)
    } else {
      statement.bindLong(10, _tmpGatedEpoch)
    }
    // Unlike in composer_send_admissions, ownerAgentId is optional here.
    val _tmpOwnerAgentId: String? = entity.ownerAgentId
    if (_tmpOwnerAgentId == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpOwnerAgentId)
    }
  }
}
