/*
 * Builds the Room implementation of ClientStateDatabase. It creates its two DAOs lazily on first
 * request and hands schema creation and checks to ClientStateDatabaseOpenDelegate. One list of six
 * tables drives both change tracking and clearAllTables.
 */
package ai.openclaw.app.chat

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegateMarker
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * The implementation Room.databaseBuilder finds for ClientStateDatabase; its schema is
 * ClientStateDatabaseOpenDelegate's.
 */
@Suppress("ClassName")
class ClientStateDatabase_Impl : ClientStateDatabase() {
  /**
   * Each DAO is created once, on first use, and the same instance is returned afterwards.
   */
  private val _chatOutboxDao: Lazy<ChatOutboxDao> = lazy { ChatOutboxDao_ClientStateDatabase_Impl(this) }

  private val _clientStateControlDao: Lazy<ClientStateControlDao> = lazy { ClientStateControlDao_Impl(this) }

  override fun createOpenDelegate(): RoomOpenDelegateMarker = ClientStateDatabaseOpenDelegate(this).asRoomOpenDelegate()

  override fun createInvalidationTracker(): InvalidationTracker =
    InvalidationTracker(this, *TABLES)

  override fun clearAllTables() {
    performClear(false, *TABLES)
  }

  override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> =
    mapOf(
      ChatOutboxDao::class to ChatOutboxDao_ClientStateDatabase_Impl.getRequiredConverters(),
      ClientStateControlDao::class to ClientStateControlDao_Impl.getRequiredColumnConverters(),
    )

  override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

  override fun createAutoMigrations(
    autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>,
  ): List<Migration> = emptyList()

  override fun outboxDao(): ChatOutboxDao = _chatOutboxDao.value

  override fun controlDao(): ClientStateControlDao = _clientStateControlDao.value

  /** Lets the open delegate, a separate class, set up change tracking on open. */
  internal fun initInvalidationTracker(connection: SQLiteConnection) {
    internalInitInvalidationTracker(connection)
  }

  private companion object {
    /**
     * Only the tables listed here are watched by the invalidation tracker and emptied by
     * clearAllTables. A table left out is neither tracked nor cleared.
     */
    val TABLES = arrayOf(
      "outbox_commands",
      "outbox_attachments",
      "outbox_attachment_chunks",
      "composer_send_admissions",
      "client_state_metadata",
      "gateway_removals",
    )
  }
}
