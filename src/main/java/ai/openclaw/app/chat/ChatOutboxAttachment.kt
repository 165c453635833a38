package ai.openclaw.app.chat

/**
 * An attachment of a queued command as the chat shows it; its bytes load on demand.
 */
data class ChatOutboxAttachment(
  val id: String,
  val type: String,
  val mimeType: String,
  val fileName: String,
  val durationMs: Long?,
  val byteLength: Long,
)

class LoadedOutboxAttachment(
  val attachment: ChatOutboxAttachment,
  val bytes: ByteArray,
)

/**
 * An attachment handed to the outbox with the message that carries it.
 */
class OutboxAttachmentPayload(
  val type: String,
  val mimeType: String,
  val fileName: String,
  val durationMs: Long?,
  val bytes: ByteArray,
)
