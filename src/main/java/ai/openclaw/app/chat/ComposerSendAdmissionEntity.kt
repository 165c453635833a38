package ai.openclaw.app.chat

import androidx.room3.Entity
import androidx.room3.PrimaryKey

/**
 * A row of composer_send_admissions: the receipt that a send with this idempotency key was queued.
 */
@Entity(tableName = "composer_send_admissions")
data class ComposerSendAdmissionEntity(
  @PrimaryKey val id: String,
  val gatewayId: String,
  val ownerAgentId: String,
  val sessionKey: String,
)
