package ai.openclaw.app.chat

import androidx.room3.PooledConnection

class RoomChatCommandOutbox(
  private val openDatabase: suspend () -> ClientStateDatabase,
) : ChatCommandOutbox {
  override suspend fun loadAttachments(id: String): List<LoadedOutboxAttachment> {
    val database = openDatabase()
    val dao = database.outboxDao()
    return dao.attachmentsForCommands(listOf(id)).map { entity ->
      // Join the stored chunks back into one byte array.
      val chunks = dao.chunksForAttachment(entity.id)
      // Chunks of 3 and 5 bytes give 8 bytes, the second copied at offset 3. No chunks give an
      // empty array.
      val bytes = ByteArray(chunks.sumOf { it.size })
      var offset = 0
      for (chunk in chunks) {
        chunk.copyInto(bytes, offset)
        offset += chunk.size
      }
      LoadedOutboxAttachment(entity.toAttachment(), bytes)
    }
  }

  override suspend fun updateStatusIfAttempt(
    id: String,
    expectedAttemptVersion: Int,
    status: ChatOutboxStatus,
    retryCount: Int,
    lastError: String?,
    expectedStatus: ChatOutboxStatus?,
  ): Int {
    val database = openDatabase()
    return database.withOutboxTransaction {
      // One transaction holds the check and the write, so a stale attempt cannot overwrite a newer
      // one. A missing row, changed attempt version or unexpected status returns 0 without
      // writing.
      val current = readDeliveryStateLocked(id) ?: return@withOutboxTransaction 0
      if (current.attemptVersion != expectedAttemptVersion) return@withOutboxTransaction 0
      if (expectedStatus != null && database.outboxDao().status(id) != expectedStatus.dbValue) {
        return@withOutboxTransaction 0
      }
      val updated = database.outboxDao().updateStatus(
        id = id,
        status = status.dbValue,
        retryCount = retryCount,
        lastError = lastError,
      )
      // After a requeue, callers holding the old attempt version get 0.
      if (updated > 0) {
        // Requeueing starts a new attempt.
        insertDeliveryStateLocked(
          commandId = id,
          state = current.copy(
            attemptVersion = expectedAttemptVersion + if (status == ChatOutboxStatus.Queued) 1 else 0,
            statusUpdated = true,
          ),
        )
      }
      updated
    }
  }

}
