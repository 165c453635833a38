/*
 * Declares schema version 1 of the Room cache database, with its three entities. open builds the
 * database from the application context under the given name and returns it only after
 * openValidated.
 */
package ai.openclaw.app.chat

import android.content.Context
import androidx.room3.Database
import androidx.room3.Room
import androidx.room3.RoomDatabase

/**
 * Room database that caches session lists and transcripts per gateway and agent.
 */
@Database(
  entities = [
    CachedSessionEntity::class,
    CachedMessageEntity::class,
    CachedGatewayOwnerEntity::class,
  ],
  version = 1,
  exportSchema = true,
)
abstract class GatewayCacheDatabase : RoomDatabase() {
  abstract fun chatCacheDao(): ChatCacheDao

  companion object {
    suspend fun open(context: Context, name: String = GATEWAY_CACHE_DB_NAME): GatewayCacheDatabase =
      Room.databaseBuilder(context.applicationContext, GatewayCacheDatabase::class.java, name)
        .build()
        .openValidated()
  }
}
