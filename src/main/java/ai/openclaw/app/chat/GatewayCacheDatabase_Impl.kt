/*
 * Builds the Room implementation of GatewayCacheDatabase. It creates ChatCacheDao lazily, uses
 * GatewayCacheDatabaseOpenDelegate for schema work, and points both the invalidation tracker and
 * clearAllTables at the same three tables.
 */
package ai.openclaw.app.chat

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegateMarker
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * The implementation Room.databaseBuilder finds for GatewayCacheDatabase.
 */
@Suppress("ClassName")
class GatewayCacheDatabase_Impl : GatewayCacheDatabase() {
  /**
   * The DAO is built on first use and the same instance is reused afterwards.
   */
  private val _chatCacheDao: Lazy<ChatCacheDao> = lazy { ChatCacheDao_Impl(this) }

  override fun createOpenDelegate(): RoomOpenDelegateMarker = GatewayCacheDatabaseOpenDelegate(this).asRoomOpenDelegate()

  override fun createInvalidationTracker(): InvalidationTracker = InvalidationTracker(this, *TABLES)

  override fun clearAllTables() {
    performClear(false, *TABLES)
  }

  override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> =
    mapOf(ChatCacheDao::class to ChatCacheDao_Impl.getRequiredConverters())

  override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

  override fun createAutoMigrations(
    autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>,
  ): List<Migration> = emptyList()

  override fun chatCacheDao(): ChatCacheDao = _chatCacheDao.value

  /** Lets the open delegate, a separate class, set up change tracking on open. */
  internal fun initInvalidationTracker(connection: SQLiteConnection) {
    internalInitInvalidationTracker(connection)
  }

  private companion object {
    /**
     * These names must match the tables the open delegate creates; a table missing here is neither
     * tracked nor cleared.
     */
    val TABLES = arrayOf("chat_cached_sessions", "chat_cached_messages", "chat_gateway_owners")
  }
}
