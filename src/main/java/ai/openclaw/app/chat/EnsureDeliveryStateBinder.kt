/*
 * Binds a command's id, branch epoch and unacknowledged-send flag to a prepared statement, then
 * runs it for one step.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteStatement

internal class EnsureDeliveryStateBinder(
  private val command: OutboxCommandEntity,
  private val branch: ChatOutboxBranchState?,
  private val hadUnacknowledgedSend: Boolean,
) {
  fun invoke(statement: SQLiteStatement): Boolean {
    statement.bindText(1, command.id)
    // A null branch binds epoch 0.
    statement.bindInt(2, branch?.epoch ?: 0)
    statement.bindBoolean(3, hadUnacknowledgedSend)
    return statement.step()
  }
}
