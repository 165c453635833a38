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
  // Missing rows and unchanged keys are no-ops.
  val row = dao.command(id) ?: return
  if (row.sessionKey == key) return

  val owner = row.ownerAgentId.normalizedOutboxOwnerAgentId()
    ?: throw IllegalStateException("cannot pin an ownerless outbox row")
  // Read delivery state under the old scope before the key changes; only its epoch is then moved
  // to the new branch.
  val previousScope = row.branchScope()
  outbox.ensureBranchScopeLocked(connection, row.gatewayId, previousScope)
  outbox.ensureDeliveryStateLocked(connection, row, previousScope)
  val delivery = checkNotNull(outbox.readDeliveryStateLocked(connection, id))

  val nextScope = ChatOutboxScope(key, owner)
  outbox.ensureBranchScopeLocked(connection, row.gatewayId, nextScope)
  val nextBranch = checkNotNull(outbox.readBranchStateLocked(connection, row.gatewayId, nextScope))
  // Pinning is refused while the target branch has a pending switch or needs reconciliation.
  if (nextBranch.switchPendingSinceMs != null || nextBranch.needsReconciliation) {
    throw IllegalStateException("cannot pin into an unreconciled branch scope")
  }
  dao.updateSessionKey(id = id, sessionKey = key)
  outbox.insertDeliveryStateLocked(
    connection,
    id,
    delivery.copy(scopeEpoch = nextBranch.epoch),
  )
}
