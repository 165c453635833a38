/*
 * Gives Room the insert statement and the parameter binding that write one
 * ComposerSendAdmissionEntity into composer_send_admissions. Because of OR REPLACE, a row with a
 * conflicting key replaces the stored one, so repeating the insert leaves a single row.
 */
package ai.openclaw.app.chat

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint:standard:class-signature", "ktlint:standard:init", "ktlint:standard:annotation")
internal class ComposerSendAdmissionInsertOrReplaceAdapter() :
  EntityInsertAdapter<ComposerSendAdmissionEntity>() {
  protected override fun createQuery(): String =
    "INSERT OR REPLACE INTO `composer_send_admissions` (`id`,`gatewayId`,`ownerAgentId`,`sessionKey`) VALUES (?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ComposerSendAdmissionEntity) {
    // Parameter numbers 1 to 4 follow the column list in the query text, so the two must change
    // together.
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.gatewayId)
    statement.bindText(3, entity.ownerAgentId)
    statement.bindText(4, entity.sessionKey)
  }
}
