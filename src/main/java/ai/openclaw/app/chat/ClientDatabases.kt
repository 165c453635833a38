/*
 * Defines the database file names, legacy-import markers and gateway-removal phase labels for chat
 * storage, plus a helper that normalizes gateway ids and one that forces a Room database open
 * before use.
 */
package ai.openclaw.app.chat

import androidx.room3.RoomDatabase
import androidx.room3.useReaderConnection

internal const val CLIENT_STATE_DB_NAME = "client-state.db"
internal const val GATEWAY_CACHE_DB_NAME = "gateway-cache.db"
internal const val LEGACY_CHAT_DATABASE_NAME = "chat-transcript-cache.db"
internal const val LEGACY_IMPORT_COMPLETE = "complete"
internal const val LEGACY_IMPORT_KEY = "legacy-chat-transcript-cache-v8"
private const val GATEWAY_REMOVAL_STAGED = "staged"
private const val GATEWAY_REMOVAL_CACHE_PENDING = "cache-pending"
private const val GATEWAY_REMOVAL_COMMITTING = "committing"
internal const val LEGACY_IMPORT_CHUNK_PAGE_ROWS = 8

/**
 * Trims the id and returns null if nothing is left, so "  gw1 " gives "gw1" and "   " gives null.
 */
internal fun scopedGatewayId(gatewayId: String): String? = gatewayId.trim().takeIf { it.isNotEmpty() }

// Touches a reader connection so the database is actually opened and validated;
// closes the database if that fails.
internal suspend fun <T : RoomDatabase> T.openValidated(): T {
  try {
    useReaderConnection { _ -> }
    return this
  } catch (error: Throwable) {
    close()
    // Rethrows the same error after closing, so callers still see why validation failed.
    throw error
  }
}
