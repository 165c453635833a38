/*
 * Room data access for the client-state database, covering gateway-removal rows that carry a phase
 * label and key/value metadata rows.
 */
package ai.openclaw.app.chat

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.Upsert

@Dao
interface ClientStateControlDao {
  /**
   * A conflicting row is left unchanged, whereas upsertGatewayRemoval replaces it.
   */
  @Insert(onConflict = OnConflictStrategy.IGNORE)
  suspend fun insertGatewayRemovalIfAbsent(row: GatewayRemovalEntity)

  @Upsert
  suspend fun upsertGatewayRemoval(row: GatewayRemovalEntity)

  /**
   * Deletes only while the stored phase still matches, so a row already moved to another phase
   * survives.
   */
  @Query("DELETE FROM gateway_removals WHERE gatewayId = :gatewayId AND phase = :phase")
  suspend fun deleteGatewayRemovalInPhase(
    gatewayId: String,
    phase: String,
  )

  @Query("SELECT * FROM gateway_removals ORDER BY gatewayId ASC")
  suspend fun gatewayRemovals(): List<GatewayRemovalEntity>

  /**
   * Returns null when no row has that key.
   */
  @Query("SELECT value FROM client_state_metadata WHERE `key` = :key")
  suspend fun metadataValue(key: String): String?

  @Upsert
  suspend fun upsertMetadata(row: ClientStateMetadataEntity)
}
