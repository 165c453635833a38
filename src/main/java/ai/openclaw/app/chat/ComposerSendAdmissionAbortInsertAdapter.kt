/*
 * Writes one ComposerSendAdmissionEntity as a row of composer_send_admissions. createQuery
 * supplies the SQL and bind fills its four placeholders from the entity's text fields.
 */
package ai.openclaw.app.chat

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal class ComposerSendAdmissionAbortInsertAdapter : EntityInsertAdapter<ComposerSendAdmissionEntity>() {
  /**
   * With OR ABORT, an insert that breaks a constraint fails with an error and leaves the existing
   * row untouched.
   */
  override fun createQuery(): String =
    "INSERT OR ABORT INTO `composer_send_admissions` (`id`,`gatewayId`," +
      "`ownerAgentId`,`sessionKey`) VALUES (?,?,?,?)"

  override fun bind(
    statement: SQLiteStatement,
    entity: ComposerSendAdmissionEntity,
  ) {
    // Placeholders are 1-based and are bound in the same order as the column list.
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.gatewayId)
    statement.bindText(3, entity.ownerAgentId)
    statement.bindText(4, entity.sessionKey)
  }
}
