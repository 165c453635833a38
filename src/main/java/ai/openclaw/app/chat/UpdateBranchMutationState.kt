/*
 * Clears a branch scope's pending switch, sets its reconciliation flag and bumps its revision in
 * one UPDATE, then reads the updated state back.
 */
package ai.openclaw.app.chat

import androidx.room3.PooledConnection

internal suspend fun PooledConnection.updateBranchMutationState(
  outbox: RoomChatCommandOutbox,
  gateway: String,
  normalized: ChatOutboxScope,
  lease: ChatOutboxMutationLease?,
  needsReconciliation: Boolean,
): ChatOutboxBranchState? {
  // With a lease, only update the row if it still holds the leased revision and pending switch.
  val leaseFilter =
    if (lease == null) {
      ""
    } else {
      " AND revision = ? AND switchPendingSinceMs = ?"
    }
  val sql =
    "UPDATE outbox_branch_scopes SET switchPendingSinceMs = NULL, needsReconciliation = ?, " +
      "revision = revision + 1 WHERE gatewayId = ? AND sessionKey = ? AND ownerAgentId = ?" +
      leaseFilter
  usePrepared(sql) { statement ->
    bindBranchMutationStatement(statement, needsReconciliation, gateway, normalized, lease)
  }
  // Zero changed rows means no scope row matched, or under a lease its revision or pending time
  // had moved on; the caller gets null.
  if (with(outbox) { changedRowsLocked() } == 0) return null
  return with(outbox) { readBranchStateWithPendingCommandsLocked(gateway, normalized) }
}
