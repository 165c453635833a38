package ai.openclaw.app.chat

/**
 * An outgoing chat message held in the outbox together with its delivery state.
 */
data class ChatOutboxItem(
  val id: String,
  val sessionKey: String,
  val text: String,
  val thinkingLevel: String,
  val createdAtMs: Long,
  val status: ChatOutboxStatus,
  val retryCount: Int,
  val lastError: String?,
  val gatedEpoch: Long? = null,
  val ownerAgentId: String?,
  val attachments: List<ChatOutboxAttachment> = emptyList(),
  val attemptVersion: Int = 1,
  val branchEpoch: Int = 0,
  val scopeBranchEpoch: Int = branchEpoch,
  val parkedWasAccepted: Boolean = false,
  val hadUnacknowledgedSend: Boolean = false,
)
