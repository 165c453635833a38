package ai.openclaw.app.ui.chat

/** An attachment staged in the composer, waiting to be sent with the message. */
data class PendingAttachment(
  val id: String,
  val type: String,
  val mimeType: String,
  val fileName: String,
  val base64: String,
)
