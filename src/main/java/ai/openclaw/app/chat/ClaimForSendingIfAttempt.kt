/*
 * Claims a command for sending only if its attempt version still matches and its branch scope is
 * stable; any failed check returns 0.
 */
package ai.openclaw.app.chat

import androidx.room3.PooledConnection

/**
 * Validates the attempt version and the branch fence before claiming the command for sending.
 */
internal suspend fun PooledConnection.claimForSendingIfAttempt(
    database: ClientStateDatabase,
    id: String,
    outbox: RoomChatCommandOutbox,
    expectedAttemptVersion: Int,
    retryCount: Int,
    lastError: String?,
): Int {
    val dao = database.outboxDao()
    val row = dao.command(id) ?: return 0
    val delivery = with(outbox) { readDeliveryStateLocked(id) } ?: return 0
    // A different attempt version means the caller's expected value is stale, so nothing is
    // claimed.
    if (delivery.attemptVersion != expectedAttemptVersion) return 0
    val scope = row.branchScope()
    with(outbox) { ensureBranchScopeLocked(row.gatewayId, scope) }
    val branch = with(outbox) { readBranchStateLocked(row.gatewayId, scope) } ?: return 0
    // A pending switch, a needed reconciliation or a differing branch epoch blocks the claim.
    if (branch.switchPendingSinceMs != null || branch.needsReconciliation || delivery.branchEpoch != branch.epoch) {
        return 0
    }
    return dao.claimQueuedForSending(id, retryCount, lastError)
}
