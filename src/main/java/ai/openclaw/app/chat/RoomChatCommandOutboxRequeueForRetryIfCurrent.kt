/*
 * Requeues a failed outbox command only if its status, retry count, last error and delivery
 * attempt version still match what the caller saw, returning 1 on success and 0 otherwise. On
 * success it rewrites the row, possibly under a new id, resets delivery state to the branch's
 * epoch, and moves later queued commands of the session behind it.
 */
package ai.openclaw.app.chat

import androidx.room3.PooledConnection
import java.util.UUID

internal suspend fun RoomChatCommandOutbox.requeueForRetryIfCurrentOnConnection(
  connection: PooledConnection,
  dao: ChatOutboxDao,
  gateway: String,
  expectedRetryCount: Int,
  expectedLastError: String?,
  id: String,
  expectedAttemptVersion: Int,
  ownerAgentId: String?,
  replacementId: String?,
  nowMs: Long,
  gatedEpoch: Long?,
): Int {
  val rows = dao.commands(gateway)
  val current = rows.find { it.id == id } ?: return 0
  if (
    ChatOutboxStatus.fromDb(current.status) != ChatOutboxStatus.Failed ||
    current.retryCount != expectedRetryCount ||
    current.lastError != expectedLastError
  ) {
    return 0
  }
  val delivery = connection.readDeliveryStateLocked(id) ?: return 0
  if (delivery.attemptVersion != expectedAttemptVersion) return 0

  // The caller's owner id wins and the stored one is the fallback; with neither, nothing is
  // requeued.
  val agentId = normalizedOutboxOwnerAgentId(ownerAgentId)
    ?: normalizedOutboxOwnerAgentId(current.ownerAgentId)
    ?: return 0
  val scope = ChatOutboxScope(current.sessionKey, agentId)
  connection.ensureBranchScopeLocked(gateway, scope)
  val branch = requireNotNull(connection.readBranchStateLocked(gateway, scope))
  // A branch-parked command that may already have reached the gateway is retried under a new id.
  val branchParked = current.lastError?.contains(BRANCH_PARK_MARKER) == true
  val preserveId = branchParked && (delivery.parkedWasAccepted || delivery.hadUnacknowledgedSend)
  val retryId = if (preserveId) {
    replacementId?.trim()?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
  } else {
    id
  }
  // Example: nowMs 1000 and newest createdAt 1500 give 1501, so the retry sorts after every
  // existing command; with no rows it is nowMs.
  val retryCreatedAt = maxOf(nowMs, (dao.maxCreatedAt(gateway) ?: Long.MIN_VALUE) + 1L)
  val changed = dao.requeueForRetry(
    id,
    retryId,
    gateway,
    retryCreatedAt,
    gatedEpoch,
    agentId,
  )
  // The update matched no row, so attachments and delivery state stay untouched.
  if (changed == 0) return 0
  if (retryId != id) {
    dao.replaceAttachmentCommandId(id, retryId)
  }
  connection.deleteDeliveryStateLocked(id)
  // A new-id retry restarts its attempt version at 1, while a same-id retry bumps it, so callers
  // holding the old version fail the check above.
  connection.insertDeliveryStateLocked(
    retryId,
    RoomChatCommandOutbox.DeliveryState(
      if (preserveId) 1 else expectedAttemptVersion + 1,
      branch.epoch,
      false,
      false,
    ),
  )
  // Queued commands that followed the retried one in the same session are moved behind it.
  var nextCreatedAt = retryCreatedAt
  rows
    .filter { command ->
      command.id != id && command.sessionKey == current.sessionKey &&
        command.createdAtMs > current.createdAtMs &&
        ChatOutboxStatus.fromDb(command.status) == ChatOutboxStatus.Queued
    }.forEach { command ->
      nextCreatedAt += 1L
      // Followers get retryCreatedAt+1, +2 and so on, in the order dao.commands returned them.
      dao.updateCreatedAt(command.id, nextCreatedAt)
    }
  return 1
}
