package ai.openclaw.app.chat

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.Upsert

@Dao
internal interface ClientStateControlDao {
  /**
   * When a row conflicts, nothing is written, so an existing row keeps its current phase.
   */
  @Insert(onConflict = OnConflictStrategy.IGNORE)
  suspend fun insertGatewayRemovalIfAbsent(row: GatewayRemovalEntity)

  @Upsert
  suspend fun upsertGatewayRemoval(row: GatewayRemovalEntity)

  /**
   * The phase check makes this a no-op once the row has moved to another phase.
   */
  @Query("DELETE FROM gateway_removal WHERE scope_key = :gatewayId AND phase = :phase")
  suspend fun deleteGatewayRemovalInPhase(
    gatewayId: String,
    phase: String,
  )

  /**
   * scope_key breaks ties between equal timestamps, keeping the order stable.
   */
  @Query("SELECT * FROM gateway_removal ORDER BY changed_at_ms, scope_key")
  suspend fun gatewayRemovals(): List<GatewayRemovalEntity>

  @Query("SELECT value FROM client_metadata WHERE metadata_key = :key LIMIT 1")
  suspend fun metadataValue(key: String): String?

  @Upsert
  suspend fun upsertMetadata(row: ClientStateMetadataEntity)
}
