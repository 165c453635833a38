/*
 * Deletes a command only while its stored status is still queued, and then drops its admission
 * receipt.
 */
package ai.openclaw.app.chat

import androidx.room3.TransactionScope

internal suspend fun RoomChatCommandOutbox.deleteIfQueued(
  scope: TransactionScope<Boolean>,
  database: ClientStateDatabase,
  id: String,
): Boolean {
  val dao = database.outboxDao()
  // Missing or non-queued commands are left untouched and return false.
  if (dao.status(id) != ChatOutboxStatus.Queued.dbValue) return false
  val deleted = deleteCommandRowLocked(scope, id, dao)
  if (deleted > 0) {
    dao.deleteAdmissionReceipt(id)
    return true
  }
  return false
}
