package ai.openclaw.app.chat

import androidx.room3.PooledConnection

// Removes only commands whose stored attempt version still matches the delivered one.
internal suspend fun RoomChatCommandOutbox.confirmDeliveredAttempts(
  connection: PooledConnection,
  ids: Map<String, Int>,
  database: ClientStateDatabase,
): Int {
  var deleted = 0
  for ((id, attemptVersion) in ids) {
    val state = connection.readDeliveryStateLocked(id) ?: continue
    // Any other stored version leaves the row in place, so only the delivered attempt is removed.
    if (state.attemptVersion != attemptVersion) continue
    val dao = database.outboxDao()
    deleted += deleteCommandRowLocked(connection, id, dao)
  }
  return deleted
}
