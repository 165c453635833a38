package ai.openclaw.app.chat

import androidx.room3.withWriteTransaction

class RoomChatCommandOutbox(
  private val openDatabase: suspend () -> ClientStateDatabase,
) : ChatCommandOutbox {
  override suspend fun deleteIfQueued(id: String): Boolean {
    val database = openDatabase()
    return database.withWriteTransaction {
      // Read before deleting so the timestamp reflects the row as it was when this transaction
      // began.
      val appliedBefore = database.outboxRows().appliedCommand(id)?.createdAtMs
      val deleted = database.outboxRows().deleteQueued(id)
      if (deleted && appliedBefore != null) {
        database.outboxRows().prunePendingWritebackKeysIfIdle(
          gatewayId = "",
          safeCreatedAtExclusiveMs = appliedBefore + 1,
        )
      }
      deleted
    }
  }

  override suspend fun confirmDeliveredAttempts(ids: Map<String, Int>): Int {
    val database = openDatabase()
    // An empty map returns 0 without opening a transaction.
    if (ids.isEmpty()) return 0
    return database.withOutboxTransaction {
      var changed = 0
      val oldestFailedCreatedAt = mutableMapOf<String, Long>()
      ids.forEach { (id, attemptCount) ->
        val command = database.outboxRows().readCommandById(id) ?: return@forEach
        val failedAt =
          if (command.status == OUTBOX_STATUS_FAILED) {
            // Cached per scopeKey, so several ids in one scope run the lookup once. With no unsafe
            // failed row, the command's own createdAtMs is used.
            oldestFailedCreatedAt.getOrPut(command.scopeKey) {
              database.outboxRows().oldestUnsafeFailedCreatedAtMs(
                gatewayId = command.gatewayId,
                scopeKey = command.scopeKey,
              ) ?: command.createdAtMs
            }
          } else {
            // Non-failed commands pass Long.MAX_VALUE as the failed bound.
            Long.MAX_VALUE
          }
        changed +=
          database.outboxRows().confirmDelivered(
            id = id,
            createdAtMs = command.createdAtMs,
            attemptCount = attemptCount,
            oldestFailedCreatedAtMs = failedAt,
          )
      }
      // Scope metadata is pruned only when at least one row was confirmed.
      if (changed > 0) database.outboxRows().pruneUnreferencedScopeMetadata()
      changed
    }
  }

  override suspend fun branchState(
    gatewayId: String,
    scope: ChatOutboxScope,
  ): ChatOutboxBranchState? =
    withBranchScope(gatewayId, scope) { normalizedGatewayId, normalizedScope ->
      readBranchStateWithPendingCommandsLocked(
        gatewayId = normalizedGatewayId,
        scope = normalizedScope,
      )
    }

  override suspend fun beginSessionMutation(
    gatewayId: String,
    scope: ChatOutboxScope,
    nowMs: Long,
  ): ChatOutboxMutationLease? =
    withBranchScope(gatewayId, scope) { normalizedGatewayId, normalizedScope ->
      if (expireBranchSwitchLeaseLocked(normalizedGatewayId, normalizedScope, nowMs)) {
        return@withBranchScope null
      }
      val state = readBranchStateLocked(normalizedGatewayId, normalizedScope) ?: return@withBranchScope null
      if (state.needsReconciliation || state.switchPendingSinceMs != null) return@withBranchScope null
      // Failed commands do not block a mutation; other unresolved commands do.
      if (unresolvedCountLocked(normalizedGatewayId, normalizedScope, includingFailed = false) > 0) return@withBranchScope null
      // Claims the switch lease only if no other switch is already pending.
      usePrepared(
        "UPDATE outbox_branch_scopes SET switchPendingSinceMs = ?, revision = revision + 1 WHERE gatewayId = ? AND sessionKey = ? AND ownerAgentId = ? AND switchPendingSinceMs IS NULL",
      ) { statement ->
        statement.bindLong(1, nowMs)
        statement.bindText(2, normalizedGatewayId)
        statement.bindText(3, normalizedScope.sessionKey)
        statement.bindText(4, normalizedScope.ownerAgentId)
      }
      // No changed row means another switch set switchPendingSinceMs after the state was read.
      if (changedRowsLocked() <= 0) return@withBranchScope null
      // Matches the SQL increment: revision 7 yields a lease at 8.
      ChatOutboxMutationLease(state.revision + 1, nowMs)
    }

  override suspend fun cancelSessionMutation(
    gatewayId: String,
    scope: ChatOutboxScope,
    lease: ChatOutboxMutationLease,
  ): Boolean = updateBranchMutationState(gatewayId, scope, needsReconciliation = false, lease = lease) != null

  override suspend fun demoteSessionMutationToReconciliationState(
    gatewayId: String,
    scope: ChatOutboxScope,
    lease: ChatOutboxMutationLease,
  ): ChatOutboxBranchState? = updateBranchMutationState(gatewayId, scope, needsReconciliation = true, lease = lease)
}
