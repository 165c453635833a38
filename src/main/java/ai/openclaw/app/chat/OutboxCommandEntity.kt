package ai.openclaw.app.chat

import androidx.room3.Entity
import androidx.room3.PrimaryKey

/**
 * A row of outbox_commands: one chat message queued for a gateway.
 */
@Entity(tableName = "outbox_commands")
data class OutboxCommandEntity(
  @PrimaryKey val id: String,
  val gatewayId: String,
  val sessionKey: String,
  val text: String,
  val thinkingLevel: String,
  val createdAtMs: Long,
  val status: String,
  val retryCount: Int,
  val lastError: String?,
  val gatedEpoch: Long?,
  val ownerAgentId: String?,
)
