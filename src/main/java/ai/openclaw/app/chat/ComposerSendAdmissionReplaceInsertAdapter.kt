/*
 * Writes one ComposerSendAdmissionEntity into composer_send_admissions, replacing any row it
 * conflicts with. bind fills the four placeholders in column order from the entity's text fields.
 */
package ai.openclaw.app.chat

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal class ComposerSendAdmissionReplaceInsertAdapter : EntityInsertAdapter<ComposerSendAdmissionEntity>() {
  /**
   * With OR REPLACE, SQLite deletes any row that conflicts on a unique or primary key and then
   * inserts this one, so a repeat write overwrites the row instead of failing.
   */
  override fun createQuery(): String =
    "INSERT OR REPLACE INTO `composer_send_admissions` " +
      "(`id`,`gatewayId`,`ownerAgentId`,`sessionKey`) VALUES (?,?,?,?)"

  override fun bind(
    statement: SQLiteStatement,
    entity: ComposerSendAdmissionEntity,
  ) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.gatewayId)
    statement.bindText(3, entity.ownerAgentId)
    statement.bindText(4, entity.sessionKey)
  }
}
