/*
 * Binds a command id and four delivery-state fields to parameters 1 to 5 of a prepared statement,
 * then runs it for one step.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteStatement

internal class InsertDeliveryStateBinder(
  private val commandId: String,
  private val state: RoomChatCommandOutbox.DeliveryState,
) {
  fun invoke(statement: SQLiteStatement): Boolean {
    statement.bindText(1, commandId)
    statement.bindInt(2, state.attemptVersion)
    statement.bindInt(3, state.branchEpoch)
    statement.bindBoolean(4, state.parkedWasAccepted)
    statement.bindBoolean(5, state.hadUnacknowledgedSend)
    return statement.step()
  }
}
