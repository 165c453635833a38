/*
 * Each row holds one value under a key, and the primary key allows one row per key.
 */
package ai.openclaw.app.chat

import androidx.room3.Entity
import androidx.room3.PrimaryKey

@Entity(tableName = "client_state_metadata")
data class ClientStateMetadataEntity(
  @PrimaryKey val key: String,
  val value: String,
)
