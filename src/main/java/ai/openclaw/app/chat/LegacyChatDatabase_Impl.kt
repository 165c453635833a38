/*
 * Wires LegacyChatDatabase into Room. Each of its two DAOs is built on first use, and opening and
 * schema checks go to LegacyChatDatabaseOpenDelegate. The invalidation tracker and clearAllTables
 * both work from the same TABLES list. The open delegate is handed this instance, so it can reach
 * initInvalidationTracker while the database opens.
 */
package ai.openclaw.app.chat

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegateMarker
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * The implementation Room.databaseBuilder finds for LegacyChatDatabase; its schema is
 * LegacyChatDatabaseOpenDelegate's.
 */
@Suppress("ClassName")
class LegacyChatDatabase_Impl : LegacyChatDatabase() {
  /**
   * Lazy builds each DAO once per database instance, and only when it is first asked for.
   */
  private val _chatOutboxDao: Lazy<ChatOutboxDao> = lazy { ChatOutboxDao_LegacyChatDatabase_Impl(this) }

  private val _legacyChatCacheDao: Lazy<LegacyChatCacheDao> = lazy { LegacyChatCacheDao_Impl(this) }

  override fun createOpenDelegate(): RoomOpenDelegateMarker = LegacyChatDatabaseOpenDelegate(this).asRoomOpenDelegate()

  /**
   * Change tracking covers only the tables named in TABLES.
   */
  override fun createInvalidationTracker(): InvalidationTracker = InvalidationTracker(this, *TABLES)

  override fun clearAllTables() {
    // Clears all rows of the seven tables in TABLES.
    performClear(false, *TABLES)
  }

  /**
   * Both DAOs report empty converter lists, so Room needs no type converters for this database.
   */
  override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> =
    mapOf(
      ChatOutboxDao::class to ChatOutboxDao_LegacyChatDatabase_Impl.getRequiredConverters(),
      LegacyChatCacheDao::class to LegacyChatCacheDao_Impl.getRequiredConverters(),
    )

  /**
   * There are no auto-migrations or migration specs, since this database stays at version 8.
   */
  override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

  override fun createAutoMigrations(
    autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>,
  ): List<Migration> = emptyList()

  override fun outboxDao(): ChatOutboxDao = _chatOutboxDao.value

  override fun cacheDao(): LegacyChatCacheDao = _legacyChatCacheDao.value

  /** Lets the open delegate, a separate class, set up change tracking on open. */
  internal fun initInvalidationTracker(connection: SQLiteConnection) {
    internalInitInvalidationTracker(connection)
  }

  private companion object {
    val TABLES = arrayOf(
      "cached_sessions",
      "cached_messages",
      "outbox_commands",
      "outbox_attachments",
      "outbox_attachment_chunks",
      "composer_send_admissions",
      "cached_gateway_owners",
    )
  }
}
