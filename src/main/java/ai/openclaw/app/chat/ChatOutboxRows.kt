package ai.openclaw.app.chat

import androidx.sqlite.SQLiteStatement

/** Largest single attachment the outbox stores. */
internal const val OUTBOX_MAX_ATTACHMENT_BYTES = 16L * 1024 * 1024

internal const val BRANCH_PARK_MARKER = "\n# branch-park:"

/**
 * Trims an owner agent id; blank or absent gives null.
 */
internal fun normalizedOutboxOwnerAgentId(ownerAgentId: String?): String? =
  ownerAgentId?.trim()?.takeIf { it.isNotEmpty() }

internal fun outboxCommandAttachmentsWithinByteLimits(attachments: List<OutboxAttachmentPayload>): Boolean =
  attachments.all { it.bytes.size <= OUTBOX_MAX_ATTACHMENT_BYTES }

/**
 * The stored error without the branch-park marker that parking appends.
 */
internal fun chatOutboxDisplayError(lastError: String?): String? = lastError?.substringBefore(BRANCH_PARK_MARKER)

/**
 * Binds gatewayId, sessionKey and ownerAgentId to startIndex, startIndex + 1 and startIndex + 2.
 */
internal fun SQLiteStatement.bindScope(gatewayId: String, scope: ChatOutboxScope, startIndex: Int = 1) {
  bindText(startIndex, gatewayId)
  bindText(startIndex + 1, scope.sessionKey)
  bindText(startIndex + 2, scope.ownerAgentId)
}

@JvmName("bindScopeTo")
internal fun bindScope(statement: SQLiteStatement, gatewayId: String, scope: ChatOutboxScope, startIndex: Int = 1) =
  statement.bindScope(gatewayId, scope, startIndex)

/** A command without an owner belongs to the scope whose owner is stored as ''. */
internal fun OutboxCommandEntity.branchScope(): ChatOutboxScope = ChatOutboxScope(sessionKey, ownerAgentId ?: "")

internal fun OutboxCommandEntity.toItem(
  attachments: List<OutboxAttachmentEntity>,
  delivery: RoomChatCommandOutbox.DeliveryState,
  scopeEpoch: Int,
): ChatOutboxItem =
  ChatOutboxItem(
    id = id,
    sessionKey = sessionKey,
    text = text,
    thinkingLevel = thinkingLevel,
    createdAtMs = createdAtMs,
    status = ChatOutboxStatus.fromDb(status),
    retryCount = retryCount,
    lastError = lastError,
    gatedEpoch = gatedEpoch,
    ownerAgentId = ownerAgentId,
    attachments = attachments.sortedBy { it.position }.map { it.toAttachment() },
    attemptVersion = delivery.attemptVersion,
    branchEpoch = delivery.branchEpoch,
    scopeBranchEpoch = scopeEpoch,
    parkedWasAccepted = delivery.parkedWasAccepted,
    hadUnacknowledgedSend = delivery.hadUnacknowledgedSend,
  )

internal fun OutboxAttachmentEntity.toAttachment(): ChatOutboxAttachment =
  ChatOutboxAttachment(id, type, mimeType, fileName, durationMs, byteLength)
