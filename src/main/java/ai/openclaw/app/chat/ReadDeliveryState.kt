/*
 * Reads one command's delivery state from a prepared statement bound by command id, mapping
 * columns 0 to 3 in order; no row yields null.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteStatement

internal fun readDeliveryState(
  statement: SQLiteStatement,
  commandId: String,
): RoomChatCommandOutbox.DeliveryState? {
  statement.bindText(1, commandId)
  if (!statement.step()) return null
  return RoomChatCommandOutbox.DeliveryState(
    attemptVersion = statement.getInt(0),
    branchEpoch = statement.getInt(1),
    parkedWasAccepted = statement.getBoolean(2),
    hadUnacknowledgedSend = statement.getBoolean(3),
  )
}
