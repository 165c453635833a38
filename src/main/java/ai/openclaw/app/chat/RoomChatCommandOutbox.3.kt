package ai.openclaw.app.chat

import androidx.room3.withWriteTransaction

class RoomChatCommandOutbox(private val openDatabase: suspend () -> ClientStateDatabase) : ChatCommandOutbox {
  override suspend fun claimForSendingIfAttempt(
    id: String,
    expectedAttemptVersion: Int,
    retryCount: Int,
    lastError: String?,
  ): Int {
    val database = openDatabase()
    // The claim runs in its own outbox transaction; its Int result is passed back unchanged.
    return database.withOutboxTransaction {
      database.outboxDao().claimForSendingIfAttempt(id, expectedAttemptVersion, retryCount, lastError)
    }
  }

  override suspend fun pinSessionKey(id: String, sessionKey: String) {
    val database = openDatabase()
    // A blank session key is never pinned.
    val key = sessionKey.trim().ifEmpty { null } ?: return
    database.withOutboxTransaction {
      database.outboxDao().pinSessionKey(id, key)
    }
  }

  override suspend fun requeueForRetryIfCurrent(
    gatewayId: String,
    id: String,
    expectedAttemptVersion: Int,
    expectedRetryCount: Int,
    expectedLastError: String?,
    nowMs: Long,
    gatedEpoch: Long?,
    ownerAgentId: String?,
    replacementId: String?,
  ): Int {
    val database = openDatabase()
    // A gateway id with no scoped form returns 0 here, before any transaction is opened, so
    // nothing in the outbox is touched.
    val scoped = scopedGatewayId(gatewayId) ?: return 0
    val dao = database.outboxDao()
    return database.withOutboxTransaction {
      dao.requeueForRetryIfCurrent(
        scoped,
        id,
        expectedAttemptVersion,
        expectedRetryCount,
        expectedLastError,
        ownerAgentId,
        replacementId,
        nowMs,
        gatedEpoch,
      )
    }
  }

  override suspend fun delete(id: String) {
    val database = openDatabase()
    // deleteCommandRowLocked is only called from inside this write transaction, so the delete
    // happens under the transaction's lock.
    database.withWriteTransaction {
      deleteCommandRowLocked(id, database.outboxDao())
    }
  }

}
