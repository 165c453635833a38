package ai.openclaw.app.chat

import androidx.room3.PooledConnection

// Branch-state reads and writes, the unresolved-command count, the expiry of
// branch switch leases, and the mutation-state update, all run against a pooled
// database connection. Members used here but declared elsewhere in the class:
//
// withBranchScope
internal class RoomChatCommandOutbox(
  private val database: ChatOutboxDatabase,
  private val nowMs: () -> Long,
  private val id: () -> String,
) : ChatCommandOutbox {

  private suspend fun PooledConnection.readBranchStateLocked(
    gatewayId: String,
    scope: ChatOutboxScope,
  ): ChatOutboxBranchState? {
    return usePrepared(
      "SELECT branchEpoch, lastActiveLeafEntryId, switchPendingSinceMs, needsReconciliation, revision " +
        "FROM outbox_branch_scopes WHERE gatewayId = ? AND sessionKey = ? AND ownerAgentId = ?",
    ) { statement ->
      statement.bindText(1, gatewayId)
      statement.bindText(2, scope.sessionKey)
      // A null owner is matched as the empty string, so branch rows must store '' for it.
      statement.bindText(3, scope.ownerAgentId.orEmpty())
      // No branch row for this scope gives null.
      if (!statement.step()) {
        null
      } else {
        ChatOutboxBranchState(
          epoch = statement.getInt(0).takeIf { it >= 0 } ?: 0,
          lastActiveLeafEntryId = if (statement.isNull(1)) null else statement.getText(1),
          hasUnresolved = false,
          hasMutationRisk = false,
          switchPendingSinceMs = if (statement.isNull(2)) null else statement.getLong(2),
          needsReconciliation = statement.getInt(3) != 0,
          revision = statement.getInt(4),
        )
      }
    }
  }

  private suspend fun PooledConnection.readBranchStateWithPendingCommandsLocked(
    gatewayId: String,
    scope: ChatOutboxScope,
  ): ChatOutboxBranchState? {
    val state = readBranchStateLocked(gatewayId, scope) ?: return null
    // Failed commands count as unresolved but not as a mutation risk.
    return state.copy(
      hasUnresolved = unresolvedCountLocked(gatewayId, scope, includingFailed = true) > 0,
      hasMutationRisk = unresolvedCountLocked(gatewayId, scope, includingFailed = false) > 0,
    )
  }

  private suspend fun PooledConnection.unresolvedCountLocked(
    gatewayId: String,
    scope: ChatOutboxScope,
    includingFailed: Boolean,
  ): Int {
    val statuses =
      if (includingFailed) {
        "'queued', 'sending', 'accepted', 'failed'"
      } else {
        "'queued', 'sending', 'accepted'"
      }
    return usePrepared(
      "SELECT COUNT(*) FROM outbox_commands WHERE gatewayId = ? AND sessionKey = ? AND " +
        "COALESCE(ownerAgentId, '') = ? AND status IN ($statuses)",
    ) { statement ->
      statement.bindText(1, gatewayId)
      statement.bindText(2, scope.sessionKey)
      statement.bindText(3, scope.ownerAgentId.orEmpty())
      statement.step()
      statement.getInt(0)
    }
  }

  private suspend fun PooledConnection.changedRowsLocked(): Int =
    usePrepared("SELECT changes()") { statement ->
      statement.step()
      statement.getInt(0)
    }

  private suspend fun PooledConnection.expireBranchSwitchLeaseLocked(
    gatewayId: String,
    scope: ChatOutboxScope,
    nowMs: Long,
  ): Boolean {
    // Switch leases older than five minutes are treated as abandoned.
    val expiresBefore = nowMs - 300_000L
    // A lease pending exactly five minutes also expires. For example, now 1_000_000 gives a cutoff
    // of 700_000. A NULL switchPendingSinceMs never matches, so only an open lease can expire.
    usePrepared(
      "UPDATE outbox_branch_scopes SET switchPendingSinceMs = NULL, needsReconciliation = 1, revision = revision + 1 " +
        "WHERE gatewayId = ? AND sessionKey = ? AND ownerAgentId = ? AND switchPendingSinceMs <= ?",
    ) { statement ->
      statement.bindText(1, gatewayId)
      statement.bindText(2, scope.sessionKey)
      statement.bindText(3, scope.ownerAgentId.orEmpty())
      statement.bindLong(4, expiresBefore)
      statement.step()
    }
    return changedRowsLocked() > 0
  }

  private suspend fun updateBranchMutationState(
    gatewayId: String,
    scope: ChatOutboxScope,
    needsReconciliation: Boolean,
    lease: ChatOutboxMutationLease,
  ): ChatOutboxBranchState? =
    withBranchScope(gatewayId, scope) { connection, current, _ ->
      if (current.revision != lease.revision) return@withBranchScope null
      val changed = connection.writeBranchStateLocked(
        gatewayId = gatewayId,
        scope = scope,
        epoch = current.epoch,
        lastActiveLeafEntryId = current.lastActiveLeafEntryId,
        expectedRevision = lease.revision,
      )
      // A false result means the row's revision no longer matches the lease, so nothing is
      // returned as if it were written.
      if (!changed) return@withBranchScope null
      current.copy(
        switchPendingSinceMs = null,
        needsReconciliation = needsReconciliation,
        revision = current.revision + 1,
      )
    }

  private suspend fun PooledConnection.writeBranchStateLocked(
    gatewayId: String,
    scope: ChatOutboxScope,
    epoch: Int,
    lastActiveLeafEntryId: String?,
    expectedRevision: Int? = null,
  ): Boolean {
    usePrepared(
      "UPDATE outbox_branch_scopes SET branchEpoch = ?, lastActiveLeafEntryId = ?, " +
        "switchPendingSinceMs = NULL, needsReconciliation = 0, revision = revision + 1 " +
        "WHERE gatewayId = ? AND sessionKey = ? AND ownerAgentId = ? " +
        "AND (? IS NULL OR revision = ?)",
    ) { statement ->
      statement.bindInt(1, epoch)
      if (lastActiveLeafEntryId == null) statement.bindNull(2) else statement.bindText(2, lastActiveLeafEntryId)
      statement.bindText(3, gatewayId)
      statement.bindText(4, scope.sessionKey)
      statement.bindText(5, scope.ownerAgentId.orEmpty())
      if (expectedRevision == null) statement.bindNull(6) else statement.bindInt(6, expectedRevision)
      // A null expectedRevision binds NULL to the first placeholder, so the IS NULL branch matches
      // and the revision check is skipped. The -1 then never gets compared.
      statement.bindInt(7, expectedRevision ?: -1)
      statement.step()
    }
    // changes() counts rows touched by the latest statement on this connection, so it must run
    // right after the UPDATE on the same connection.
    return changedRowsLocked() > 0
  }

}
