package ai.openclaw.app.chat

import androidx.room3.PooledConnection

// Branch-scope and delivery-state helpers that run inside an outbox database transaction.
class RoomChatCommandOutbox(private val openDatabase: suspend () -> ClientStateDatabase) : ChatCommandOutbox {
  private suspend fun <T> withBranchScope(gatewayId: String, scope: ChatOutboxScope, block: suspend (PooledConnection, String, ChatOutboxScope) -> T): T? {
    val database = openDatabase()
    // An unusable gateway or scope returns null without opening a transaction, although the
    // database is already open.
    val scopedGateway = scopedGatewayId(gatewayId) ?: (return null)
    val normalizedScope = normalizedScope(scope) ?: return null
    return database.withOutboxTransaction { connection ->
      connection.ensureBranchScopeLocked(scopedGateway, normalizedScope)
      block(connection, scopedGateway, normalizedScope)
    }
  }

  private fun normalizedScope(scope: ChatOutboxScope): ChatOutboxScope? {
    // A session key that is blank after trimming rejects the whole scope.
    val sessionKey = scope.sessionKey.trim().takeIf { it.isNotEmpty() } ?: return null
    val ownerAgentId = normalizedOutboxOwnerAgentId(scope.ownerAgentId) ?: return null
    return ChatOutboxScope(sessionKey = sessionKey, ownerAgentId = ownerAgentId)
  }

  private suspend fun PooledConnection.ensureBranchScopeLocked(gatewayId: String, scope: ChatOutboxScope) {
    usePrepared("INSERT OR IGNORE INTO outbox_branch_scopes(gatewayId, sessionKey, ownerAgentId, branchEpoch, needsReconciliation, revision) VALUES (?, ?, ?, 0, 0, 0)") { statement ->
      statement.bindText(1, gatewayId)
      statement.bindText(2, scope.sessionKey)
      statement.bindText(3, scope.ownerAgentId)
      statement.step()
    }
  }

  private suspend fun PooledConnection.ensureDeliveryStateLocked(command: OutboxCommandEntity, scope: ChatOutboxScope): ChatOutboxBranchState {
    val branch = readBranchStateLocked(command.gatewayId, scope)
    // A command that failed with an unconfirmed delivery keeps that mark in its new delivery state.
    val hadUnacknowledgedSend = ChatOutboxStatus.fromDb(command.status) == ChatOutboxStatus.Failed && 
          chatOutboxDisplayError(command.lastError) == "delivery unconfirmed; retry manually"
    // OR IGNORE leaves an existing delivery state unchanged. A new one starts at attempt 1,
    // stamped with the branch's current epoch.
    usePrepared("INSERT OR IGNORE INTO outbox_delivery_state(commandId, attemptVersion, branchEpoch, parkedWasAccepted, hadUnacknowledgedSend) VALUES (?, 1, ?, 0, ?)") { statement ->
      statement.bindText(1, command.commandId)
      statement.bindLong(2, branch.branchEpoch)
      statement.bindLong(3, if (hadUnacknowledgedSend) 1 else 0)
      statement.step()
    }
    return branch
  }

  private suspend fun PooledConnection.insertDeliveryStateLocked(commandId: String, state: DeliveryState) {
    // OR REPLACE overwrites every column, so callers must pass the full state, not only the fields
    // they change.
    usePrepared("INSERT OR REPLACE INTO outbox_delivery_state(commandId, attemptVersion, branchEpoch, parkedWasAccepted, hadUnacknowledgedSend) VALUES (?, ?, ?, ?, ?)") { statement ->
      statement.bindText(1, commandId)
      statement.bindLong(2, state.attemptVersion)
      statement.bindLong(3, state.branchEpoch)
      statement.bindLong(4, if (state.parkedWasAccepted) 1 else 0)
      statement.bindLong(5, if (state.hadUnacknowledgedSend) 1 else 0)
      statement.step()
    }
  }

  private suspend fun PooledConnection.readDeliveryStateLocked(commandId: String): DeliveryState? =
    usePrepared("SELECT attemptVersion, branchEpoch, parkedWasAccepted, hadUnacknowledgedSend FROM outbox_delivery_state WHERE commandId = ?") { statement ->
      statement.bindText(1, commandId)
      // Returns null when the command has no delivery state row.
      if (!statement.step()) return@usePrepared null
      DeliveryState(
        attemptVersion = statement.getLong(0),
        branchEpoch = statement.getLong(1),
        parkedWasAccepted = statement.getLong(2) != 0L,
        hadUnacknowledgedSend = statement.getLong(3) != 0L,
      )
    }

  private suspend fun PooledConnection.deleteDeliveryStateLocked(commandId: String) {
    usePrepared("DELETE FROM outbox_delivery_state WHERE commandId = ?") { statement ->
      statement.bindText(1, commandId)
      statement.step()
    }
  }

}
