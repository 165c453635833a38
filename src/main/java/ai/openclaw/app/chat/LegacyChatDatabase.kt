package ai.openclaw.app.chat

import androidx.room3.Database
import androidx.room3.RoomDatabase

/**
 * The chat database before the split into client-state.db and gateway-cache.db (version 8); only
 * read, once, by the legacy import.
 */
@Database(
  entities = [
    LegacyCachedSessionEntity::class,
    CachedMessageEntity::class,
    OutboxCommandEntity::class,
    OutboxAttachmentEntity::class,
    OutboxAttachmentChunkEntity::class,
    ComposerSendAdmissionEntity::class,
    CachedGatewayOwnerEntity::class,
  ],
  version = 8,
  exportSchema = true,
)
abstract class LegacyChatDatabase : RoomDatabase() {
  abstract fun outboxDao(): ChatOutboxDao
  abstract fun cacheDao(): LegacyChatCacheDao
}
