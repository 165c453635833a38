package ai.openclaw.app.chat

import androidx.room3.Entity
import androidx.room3.Index
import androidx.room3.PrimaryKey

/**
 * A row of outbox_attachments: one attachment of a queued command; its bytes are chunk rows.
 */
@Entity(tableName = "outbox_attachments", indices = [Index("commandId")])
data class OutboxAttachmentEntity(
  @PrimaryKey val id: String,
  val commandId: String,
  val position: Int,
  val type: String,
  val mimeType: String,
  val fileName: String,
  val durationMs: Long?,
  val byteLength: Long,
)
