package ai.openclaw.app.chat

import androidx.room3.PooledConnection
import androidx.room3.executeSQL
import androidx.room3.withWriteTransaction

internal class RoomChatCommandOutbox(
  private val openDatabase: suspend () -> ClientStateDatabase,
) : ChatCommandOutbox {
  override suspend fun clearGateway(gatewayId: String) {
    val database = openDatabase()
    // A null scope returns before any transaction starts.
    val gateway = scopedGatewayId(gatewayId) ?: return
    val dao = database.outboxDao()
    withOutboxTransaction(database) { connection ->
      dao.allForGateway(gateway).forEach { command -> deleteCommandRowLocked(connection, command.id, dao) }
    }
  }

  override suspend fun failSendingAfterRestart() {
    val database = openDatabase()
    // Each command returned by the DAO update is parked in the same transaction, so its status
    // change and branch parking commit together.
    withOutboxTransaction(database) { connection ->
      database
        .outboxDao()
        .failSendingAfterRestart(updatedAt = System.currentTimeMillis())
        .forEach { parkCommandBranchLocked(connection, it) }
    }
  }

  override suspend fun expireStale(gatewayId: String, nowMs: Long) {
    val database = openDatabase()
    val gateway = scopedGatewayId(gatewayId) ?: return
    val dao = database.outboxDao()
    // Commands older than 48 hours are considered stale.
    val cutoff = nowMs - 48 * 60 * 60 * 1_000L
    database.withWriteTransaction {
      dao.expireStale(gateway, cutoff)
    }
  }

  suspend fun deleteCommandRowLocked(
    connection: PooledConnection,
    id: String,
    dao: ChatOutboxDao,
  ): Int {
    // Both tables must exist before deleteDeliveryStateLocked runs. Child rows (chunks,
    // attachments, delivery state) go before the command row, and the return value is only the
    // count from dao.delete.
    ensureBranchStorageLocked(connection)
    dao.deleteChunksForCommand(id)
    dao.deleteAttachmentsForCommand(id)
    deleteDeliveryStateLocked(connection, id)
    return dao.delete(id)
  }

  private suspend fun ensureBranchStorageLocked(connection: PooledConnection) {
    // IF NOT EXISTS lets this run on every transaction without failing once the tables exist.
    connection.executeSQL(
      "CREATE TABLE IF NOT EXISTS outbox_branch_scopes (gatewayId TEXT NOT NULL, sessionKey TEXT NOT NULL, ownerAgentId TEXT NOT NULL, branchEpoch INTEGER NOT NULL DEFAULT 0, lastActiveLeafEntryId TEXT, switchPendingSinceMs INTEGER, needsReconciliation INTEGER NOT NULL DEFAULT 0, revision INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(gatewayId, sessionKey, ownerAgentId))",
    )
    connection.executeSQL(
      "CREATE TABLE IF NOT EXISTS outbox_delivery_state (commandId TEXT NOT NULL PRIMARY KEY, attemptVersion INTEGER NOT NULL DEFAULT 1, branchEpoch INTEGER NOT NULL DEFAULT 0, parkedWasAccepted INTEGER NOT NULL DEFAULT 0, hadUnacknowledgedSend INTEGER NOT NULL DEFAULT 0)",
    )
  }

  // Runs the block in a write transaction after making sure the branch storage tables exist.
  private suspend fun <T> withOutboxTransaction(
    database: ClientStateDatabase,
    block: suspend (PooledConnection) -> T,
  ): T =
    database.withWriteTransaction {
      ensureBranchStorageLocked(this as PooledConnection)
      block(this as PooledConnection)
    }
}
