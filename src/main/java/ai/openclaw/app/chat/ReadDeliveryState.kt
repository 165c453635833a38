package ai.openclaw.app.chat

import androidx.sqlite.SQLiteStatement

private fun readDeliveryState(
  statement: SQLiteStatement,
  commandId: String,
): RoomChatCommandOutbox.DeliveryState? {
  // The command id binds to parameter 1. Returns null when no delivery row exists.
  statement.bindText(1, commandId)
  if (!statement.step()) return null
  return RoomChatCommandOutbox.DeliveryState(
    attempt = statement.getInt(0),
    scopeEpoch = statement.getInt(1),
    sessionPinned = statement.getBoolean(2),
    retryPending = statement.getBoolean(3),
  )
}
