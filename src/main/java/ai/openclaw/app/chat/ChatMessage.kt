package ai.openclaw.app.chat

import java.util.UUID

/**
 * One transcript message; entryId is the gateway's transcript entry when it has one.
 */
data class ChatMessage(
  val role: String,
  val content: List<ChatMessageContent>,
  val timestampMs: Long?,
  val id: String = UUID.randomUUID().toString(),
  val entryId: String? = null,
  val runId: String? = null,
  val senderLabel: String? = null,
  val idempotencyKey: String? = null,
)

/** One content part of a message. */
data class ChatMessageContent(
  val text: String?,
)
