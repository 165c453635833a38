package ai.openclaw.app.chat

import androidx.room3.Entity

/**
 * A row of outbox_attachment_chunks: the bytes of one attachment from chunkIndex on.
 */
@Entity(tableName = "outbox_attachment_chunks", primaryKeys = ["attachmentId", "chunkIndex"])
class OutboxAttachmentChunkEntity(
  val attachmentId: String,
  val chunkIndex: Int,
  val bytes: ByteArray,
)
