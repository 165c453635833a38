/*
 * Repoints one queued outbox command at another session key and moves its delivery state onto the
 * target branch scope's epoch.
 */
package ai.openclaw.app.chat

import androidx.room3.PooledConnection

internal suspend fun pinSessionKey(
  database: ClientStateDatabase,
  id: String,
  key: String,
  outbox: RoomChatCommandOutbox,
  connection: PooledConnection,
) {
  val dao = database.outboxDao()
  // If the row is missing, or is already on this key, nothing changes.
  val row = dao.command(id) ?: return
  if (row.sessionKey == key) return

  val owner = normalizedOutboxOwnerAgentId(row.ownerAgentId)
    ?: throw IllegalStateException("cannot pin an ownerless outbox row")
  val previousScope = row.branchScope()
  // Branch and delivery rows for the old scope are created first if absent, so the delivery state
  // read below exists.
  with(outbox) { connection.ensureBranchScopeLocked(row.gatewayId, previousScope) }
  with(outbox) { connection.ensureDeliveryStateLocked(row, previousScope) }
  val delivery = checkNotNull(with(outbox) { connection.readDeliveryStateLocked(id) })

  val nextScope = ChatOutboxScope(key, owner)
  with(outbox) { connection.ensureBranchScopeLocked(row.gatewayId, nextScope) }
  val nextBranch = checkNotNull(with(outbox) { connection.readBranchStateLocked(row.gatewayId, nextScope) })
  // Refuses a target scope that has a pending switch or still needs reconciliation.
  if (nextBranch.switchPendingSinceMs != null || nextBranch.needsReconciliation) {
    throw IllegalStateException("cannot pin into an unreconciled branch scope")
  }
  dao.updateSessionKey(id = id, sessionKey = key)
  // Rewrites the delivery state with the target epoch and keeps its other fields.
  with(outbox) {
    connection.insertDeliveryStateLocked(
      id,
      delivery.copy(branchEpoch = nextBranch.epoch),
    )
  }
}
