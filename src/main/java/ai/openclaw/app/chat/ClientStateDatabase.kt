/*
 * Declares the Room database for the outbox and control-state tables at schema version 1, with a
 * suspending factory that builds it. open builds from the application context and passes the
 * result through openValidated before returning it.
 */
package ai.openclaw.app.chat

import android.content.Context
import androidx.room3.Database
import androidx.room3.Room
import androidx.room3.RoomDatabase

/**
 * Room database for client-side chat state, exposing the outbox and control DAOs.
 */
@Database(
  entities = [
    OutboxCommandEntity::class,
    OutboxAttachmentEntity::class,
    OutboxAttachmentChunkEntity::class,
    ComposerSendAdmissionEntity::class,
    ClientStateMetadataEntity::class,
    GatewayRemovalEntity::class,
  ],
  version = 1,
  exportSchema = true,
)
abstract class ClientStateDatabase: RoomDatabase() {
  abstract fun outboxDao(): ChatOutboxDao
  abstract fun controlDao(): ClientStateControlDao

  companion object {
    suspend fun open(context: Context, name: String = CLIENT_STATE_DB_NAME): ClientStateDatabase {
      // Using the application context keeps the database from holding on to an Activity.
      val applicationContext = context.applicationContext
      return Room.databaseBuilder(applicationContext, ClientStateDatabase::class.java, name)
        .build()
        .openValidated()
    }
  }
}
