package ai.openclaw.app.chat

import androidx.room3.Entity
import androidx.room3.PrimaryKey

/**
 * A row of gateway_removals: the phase a gateway's removal has reached.
 */
@Entity(tableName = "gateway_removals")
data class GatewayRemovalEntity(
  @PrimaryKey val gatewayId: String,
  val phase: String,
)
