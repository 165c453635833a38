/*
 * After a restart, fails every command still in Sending status. It first makes sure each such
 * command has branch-scope and delivery-state rows, and marks each as having had an unacknowledged
 * send.
 */
package ai.openclaw.app.chat

import androidx.room3.PooledConnection

internal class FailSendingAfterRestartWork(
  private val database: ClientStateDatabase,
  private val outbox: RoomChatCommandOutbox,
) {
  suspend fun invoke(connection: PooledConnection) {
    val dao = database.outboxDao()
    val sendingRows =
      dao.allCommands().filter { ChatOutboxStatus.fromDb(it.status) == ChatOutboxStatus.Sending }
    for (row in sendingRows) {
      val branch = row.branchScope()
      with(outbox) { connection.ensureBranchScopeLocked(row.gatewayId, branch) }
      with(outbox) { connection.ensureDeliveryStateLocked(row, branch) }
    }
    // This must run before failAllSending, because the subquery selects only commands still in
    // Sending status.
    connection.usePrepared(
      "UPDATE outbox_delivery_state SET hadUnacknowledgedSend = 1 WHERE commandId IN (SELECT id FROM outbox_commands WHERE status = ?)",
      SendingStatusBinder()::invoke,
    )
    database.outboxDao().failAllSending("delivery unconfirmed; retry manually")
  }
}
