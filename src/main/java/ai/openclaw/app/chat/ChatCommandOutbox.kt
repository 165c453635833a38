/*
 * Declares a suspend-only storage contract for a per-gateway outbox of chat sends that carry text,
 * thinking level, attachments and retry state. Several updates take the attempt version the caller
 * last saw and return an Int. Session mutations run under a lease from beginSessionMutation, which
 * the cancel, confirm and demote calls take back.
 */
package ai.openclaw.app.chat

interface ChatCommandOutbox {
  suspend fun load(gatewayId: String): List<ChatOutboxItem>
  suspend fun expireStale(gatewayId: String, nowMs: Long)
  suspend fun loadAttachments(id: String): List<LoadedOutboxAttachment>
  /**
   * ownerAgentId has no default, so callers must pass it, even as null; gatedEpoch and
   * idempotencyKey default to null.
   */
  suspend fun enqueue(
    gatewayId: String,
    sessionKey: String,
    text: String,
    thinkingLevel: String,
    nowMs: Long,
    attachments: List<OutboxAttachmentPayload> = emptyList(),
    gatedEpoch: Long? = null,
    ownerAgentId: String?,
    idempotencyKey: String? = null,
  ): ChatOutboxEnqueueResult
  suspend fun deleteIfQueued(id: String): Boolean
  suspend fun wasAdmitted(id: String): Boolean
  /**
   * A null result means no lease was handed out.
   */
  suspend fun beginSessionMutation(gatewayId: String, scope: ChatOutboxScope, nowMs: Long): ChatOutboxMutationLease?
  suspend fun cancelSessionMutation(gatewayId: String, scope: ChatOutboxScope, lease: ChatOutboxMutationLease): Boolean
  suspend fun reconcileBranchScope(
    gatewayId: String,
    scope: ChatOutboxScope,
    evidence: ChatOutboxBranchEvidence,
    activeLeafEntryId: String?,
    activeTranscriptEntryIds: Set<String>,
    lastError: String?,
  ): ChatOutboxBranchState?
  suspend fun branchState(gatewayId: String, scope: ChatOutboxScope): ChatOutboxBranchState?
  suspend fun confirmBranchChange(
    gatewayId: String,
    scope: ChatOutboxScope,
    activeLeafEntryId: String?,
    lastError: String?,
    lease: ChatOutboxMutationLease? = null,
  ): Boolean
  /**
   * The lease is optional here, unlike in cancelSessionMutation.
   */
  suspend fun demoteSessionMutationToReconciliationState(
    gatewayId: String,
    scope: ChatOutboxScope,
    lease: ChatOutboxMutationLease? = null,
  ): ChatOutboxBranchState?
  suspend fun deleteForSession(gatewayId: String, sessionKey: String, ownerAgentId: String?)
  suspend fun claimForSendingIfAttempt(
    id: String,
    expectedAttemptVersion: Int,
    retryCount: Int,
    lastError: String?,
  ): Int
  /**
   * Maps each item id to its attempt version.
   */
  suspend fun confirmDeliveredAttempts(ids: Map<String, Int>): Int
  suspend fun pinSessionKey(id: String, sessionKey: String)
  suspend fun updateStatusIfAttempt(
    id: String,
    expectedAttemptVersion: Int,
    status: ChatOutboxStatus,
    retryCount: Int,
    lastError: String?,
    expectedStatus: ChatOutboxStatus? = null,
  ): Int
  suspend fun failSendingAfterRestart()
  suspend fun delete(id: String)
  suspend fun clearGateway(gatewayId: String)
  /**
   * Takes the expected attempt version, retry count and last error together, plus an optional
   * replacementId.
   */
  suspend fun requeueForRetryIfCurrent(
    gatewayId: String,
    id: String,
    expectedAttemptVersion: Int,
    expectedRetryCount: Int,
    expectedLastError: String?,
    nowMs: Long,
    gatedEpoch: Long?,
    ownerAgentId: String? = null,
    replacementId: String? = null,
  ): Int
}
