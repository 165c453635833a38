package ai.openclaw.app.chat

import android.content.Context
import androidx.room3.Room
import androidx.room3.withWriteTransaction

/**
 * Copies the legacy chat database (chat-transcript-cache.db, version 8) once: its cached sessions,
 * messages and gateway owners into gateway-cache.db, its outbox rows into client-state.db, and then
 * marks LEGACY_IMPORT_KEY complete in client-state.db's metadata. Returns whether a legacy file was
 * imported; once the key is complete, later calls do nothing.
 */
internal suspend fun importLegacyChatDatabaseOnce(
  context: Context,
  clientState: ClientStateDatabase,
  gatewayCache: GatewayCacheDatabase,
  name: String = LEGACY_CHAT_DATABASE_NAME,
): Boolean {
  val control = clientState.controlDao()
  if (control.metadataValue(LEGACY_IMPORT_KEY) == LEGACY_IMPORT_COMPLETE) return false
  val applicationContext = context.applicationContext
  val complete = ClientStateMetadataEntity(LEGACY_IMPORT_KEY, LEGACY_IMPORT_COMPLETE)
  if (!applicationContext.getDatabasePath(name).exists()) {
    control.upsertMetadata(complete)
    return false
  }
  val legacy = Room.databaseBuilder(applicationContext, LegacyChatDatabase::class.java, name).build().openValidated()
  try {
    val legacyCache = legacy.cacheDao()
    val cache = gatewayCache.chatCacheDao()
    // REPLACE keeps a repeated import (after a failure before the mark below) from duplicating rows.
    gatewayCache.withWriteTransaction {
      cache.insertSessions(legacyCache.sessions().map { it.toCachedSession() })
      cache.insertMessages(legacyCache.messages())
      legacyCache.gatewayOwners().forEach { cache.upsertGatewayOwner(it) }
    }
    val legacyOutbox = legacy.outboxDao()
    val outbox = clientState.outboxDao()
    clientState.withWriteTransaction {
      outbox.upsertImportedCommands(legacyOutbox.allCommands())
      outbox.upsertImportedAttachments(legacyOutbox.allAttachments())
      // Chunks hold attachment bytes, so they are copied a few rows at a time.
      var afterAttachmentId: String? = null
      var afterChunkIndex = -1
      do {
        val page = legacyOutbox.attachmentChunkPage(afterAttachmentId, afterChunkIndex, LEGACY_IMPORT_CHUNK_PAGE_ROWS)
        if (page.isNotEmpty()) {
          outbox.upsertImportedAttachmentChunks(page)
          afterAttachmentId = page.last().attachmentId
          afterChunkIndex = page.last().chunkIndex
        }
      } while (page.size == LEGACY_IMPORT_CHUNK_PAGE_ROWS)
      outbox.upsertImportedAdmissionReceipts(legacyOutbox.allAdmissionReceipts())
      control.upsertMetadata(complete)
    }
  } finally {
    legacy.close()
  }
  return true
}

private fun LegacyCachedSessionEntity.toCachedSession(): CachedSessionEntity =
  ChatSessionEntry(key = sessionKey, displayName = displayName, updatedAtMs = updatedAtMs)
    .toCachedSession(gatewayId, agentId, rowOrder)
