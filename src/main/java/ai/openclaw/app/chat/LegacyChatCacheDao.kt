package ai.openclaw.app.chat

import androidx.room3.Dao
import androidx.room3.Query

/**
 * Reads the cache tables of the legacy chat database for the import.
 */
@Dao
interface LegacyChatCacheDao {
  @Query("SELECT * FROM cached_sessions ORDER BY gatewayId, agentId, rowOrder")
  suspend fun sessions(): List<LegacyCachedSessionEntity>

  @Query("SELECT * FROM cached_messages ORDER BY gatewayId, agentId, sessionKey, rowOrder")
  suspend fun messages(): List<CachedMessageEntity>

  @Query("SELECT * FROM cached_gateway_owners")
  suspend fun gatewayOwners(): List<CachedGatewayOwnerEntity>
}
