package ai.openclaw.app.chat

class RoomChatCommandOutbox(
  private val openDatabase: suspend () -> ClientStateDatabase,
) : ChatCommandOutbox {
  constructor(database: ClientStateDatabase) : this({ database })

  override suspend fun load(gatewayId: String): List<ChatOutboxItem> {
    val database = openDatabase()
    // An unscopable gateway id reads as an empty outbox, not an error.
    val scopedGatewayId = scopedGatewayId(gatewayId) ?: return emptyList()
    return database.withOutboxTransaction { _ ->
      database.outboxDao().itemsForGateway(scopedGatewayId)
    }
  }

  override suspend fun wasAdmitted(id: String): Boolean {
    val database = openDatabase()
    val dao = database.outboxDao()
    // An id counts as admitted if its outbox row still exists or an admission receipt for it was
    // recorded.
    return dao.status(id) != null || dao.hasAdmissionReceipt(id)
  }

  override suspend fun enqueue(
    gatewayId: String,
    sessionKey: String,
    text: String,
    thinkingLevel: String?,
    nowMs: Long,
    attachments: List<OutboxAttachmentPayload>,
    gatedEpoch: Long?,
    ownerAgentId: String?,
    idempotencyKey: String,
  ): ChatOutboxEnqueueResult {
    val database = openDatabase()
    // An unscopable gateway id, a blank session key or an owner id that fails normalization each
    // return Unavailable before anything is written.
    val scopedGatewayId = scopedGatewayId(gatewayId) ?: return ChatOutboxEnqueueResult.Unavailable
    val normalizedSessionKey = sessionKey.trim().takeIf { it.isNotEmpty() }
      ?: return ChatOutboxEnqueueResult.Unavailable
    val normalizedOwnerAgentId = normalizedOutboxOwnerAgentId(ownerAgentId)
      ?: return ChatOutboxEnqueueResult.Unavailable
    // Summed as Long so the sizes of many attachments cannot overflow Int.
    val attachmentBytes = attachments.sumOf { it.bytes.size.toLong() }
    if (!outboxCommandAttachmentsWithinByteLimits(attachments)) {
      return ChatOutboxEnqueueResult.AttachmentsTooLarge
    }
    val dao = database.outboxDao()
    // The command and its attachments are written in one outbox transaction.
    return database.withOutboxTransaction { _ ->
      dao.enqueue(
        gatewayId = scopedGatewayId,
        sessionKey = normalizedSessionKey,
        text = text,
        thinkingLevel = thinkingLevel,
        nowMs = nowMs,
        attachments = attachments,
        attachmentBytes = attachmentBytes,
        gatedEpoch = gatedEpoch,
        ownerAgentId = normalizedOwnerAgentId,
        idempotencyKey = idempotencyKey,
      )
    }
  }
}
