package ai.openclaw.app.chat

/**
 * Compile-time constants are inlined at their use sites, so changing one needs dependent code
 * rebuilt.
 */
internal const val MAX_CACHED_SESSIONS = 50

internal const val MAX_CACHED_MESSAGES_PER_SESSION = 200

// Maps a session entry to its cached row, keeping its position in the list.
internal fun ChatSessionEntry.toCachedSession(gatewayId: String, agentId: String, rowOrder: Int): CachedSessionEntity =
  CachedSessionEntity(
    gatewayId,
    agentId,
    key,
    displayName,
    color,
    updatedAtMs,
    status,
    startedAt,
    endedAt,
    runtimeMs,
    outputTokens,
    hasRunMetadata,
    rowOrder,
  )
