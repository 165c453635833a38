/*
 * Admits one chat command into a Room-backed outbox for a gateway, using the caller's pooled
 * connection. It returns QueueFull when the gateway already holds 50 commands, or StorageFull when
 * the new attachment bytes would exceed the byte cap. Otherwise it writes the command row, an
 * admission receipt if a key was given, branch and delivery state through the outbox's locked
 * helpers, then attachment rows with chunked bytes, and returns the built item.
 */
package ai.openclaw.app.chat

import androidx.room3.PooledConnection
import java.util.UUID

@Suppress("LongParameterList")
internal suspend fun PooledConnection.enqueueChatCommand(
  dao: ChatOutboxDao,
  gateway: String,
  attachmentBytes: Long,
  nowMs: Long,
  idempotencyKey: String?,
  key: String,
  text: String,
  thinkingLevel: String,
  gatedEpoch: Long?,
  owner: String,
  outbox: RoomChatCommandOutbox,
  attachments: List<OutboxAttachmentPayload>,
): ChatOutboxEnqueueResult {
  if (dao.count(gateway) >= 50) {
    return ChatOutboxEnqueueResult.QueueFull
  }
  // Attachment storage per gateway is capped at 48 MiB.
  if (attachmentBytes > 0 &&
    dao.attachmentBytesForGateway(gateway) + attachmentBytes > 50_331_648L
  ) {
    return ChatOutboxEnqueueResult.StorageFull
  }
  // Keeps creation times strictly increasing per gateway: with nowMs 1000 and a latest of 1500,
  // the new row gets 1501; with no rows, nowMs is used.
  val createdAtMs = maxOf(nowMs, (dao.maxCreatedAt(gateway) ?: Long.MIN_VALUE) + 1)
  // A blank or whitespace-only key counts as absent, so a random UUID becomes the id and no
  // receipt is written.
  val explicitId = idempotencyKey?.trim()?.takeIf { it.isNotEmpty() }
  val item = OutboxCommandEntity(
    id = explicitId ?: UUID.randomUUID().toString(),
    gatewayId = gateway,
    sessionKey = key,
    text = text,
    thinkingLevel = thinkingLevel,
    createdAtMs = createdAtMs,
    status = ChatOutboxStatus.Queued.dbValue,
    retryCount = 0,
    lastError = null,
    gatedEpoch = gatedEpoch,
    ownerAgentId = owner,
  )
  if (explicitId != null) {
    dao.insertAdmissionReceipt(
      ComposerSendAdmissionEntity(explicitId, gateway, owner, key)
    )
    dao.pruneAdmissionReceipts(
      gatewayId = gateway,
      ownerAgentId = owner,
      keep = 16,
    )
  }
  dao.insert(item)
  val scope = ChatOutboxScope(key, owner)
  // The scope is ensured first so the following read is expected to find state; if it doesn't,
  // checkNotNull throws IllegalStateException.
  with(outbox) { ensureBranchScopeLocked(gateway, scope) }
  val branchEpoch = checkNotNull(with(outbox) { readBranchStateLocked(gateway, scope) }).epoch
  val delivery = RoomChatCommandOutbox.DeliveryState(
    attemptVersion = 1,
    branchEpoch = branchEpoch,
    parkedWasAccepted = false,
    hadUnacknowledgedSend = false,
  )
  with(outbox) { insertDeliveryStateLocked(item.id, delivery) }
  // Position records each attachment's list order.
  val storedAttachments = attachments.mapIndexed { index, attachment ->
    val entity = OutboxAttachmentEntity(
      id = UUID.randomUUID().toString(),
      commandId = item.id,
      position = index,
      type = attachment.type,
      mimeType = attachment.mimeType,
      fileName = attachment.fileName,
      durationMs = attachment.durationMs,
      byteLength = attachment.bytes.size.toLong(),
    )
    dao.insertAttachment(entity)
    // Attachment bytes are stored in 512 KiB chunks.
    for (offset in attachment.bytes.indices step 524_288) {
      // For 1,200,000 bytes the chunks are 0, 1 and 2, the last holding 151,424 bytes; an empty
      // attachment gets a row but no chunks.
      val part = offset / 524_288
      val end = minOf(offset + 524_288, attachment.bytes.size)
      dao.insertChunk(
        OutboxAttachmentChunkEntity(
          attachmentId = entity.id,
          chunkIndex = part,
          bytes = attachment.bytes.copyOfRange(offset, end),
        ),
      )
    }
    entity
  }
  return ChatOutboxEnqueueResult.Queued(item.toItem(storedAttachments, delivery, branchEpoch))
}
