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

/**
 * One content part of a message: text, an image (inline [base64] or a gateway artifact at
 * [artifactPath]), an audio or video artifact, or a tool's result ([toolActivity]).
 */
data class ChatMessageContent(
  val text: String?,
  val type: String = "text",
  val mimeType: String? = null,
  val base64: String? = null,
  val artifactPath: String? = null,
  val toolActivity: ChatToolActivity? = null,
)
