package ai.openclaw.app.chat

import androidx.room3.TransactionScope

internal suspend fun TransactionScope<Unit>.saveTranscriptInTransaction(
  dao: ChatCacheDao,
  gateway: String,
  agent: String,
  key: String,
  rows: List<CachedMessageEntity>,
  sessionInfo: ChatSessionEntry?,
) {
  // Replace the stored transcript for this session.
  dao.deleteTranscript(gateway, agent, key)
  dao.insertMessages(rows)
  val existing = dao.session(gateway, agent, key)
  // The stored key always comes from the argument, overriding any key inside sessionInfo.
  val entry = sessionInfo?.copy(key = key) ?: ChatSessionEntry(key, null)
  if (sessionInfo == null && existing != null) {
    // Without new session info, the cached session row is written back unchanged.
    dao.insertSessions(listOf(existing))
  } else {
    // An existing session keeps its row order; only a new session takes the next order for this
    // gateway and agent.
    val rowOrder = existing?.rowOrder ?: dao.nextSessionRowOrder(gateway, agent)
    dao.insertSessions(
      listOf(entry.toCachedSession(gateway, agent, rowOrder)),
    )
  }
  // Keep at most 49 other sessions for this gateway and agent besides the current key.
  dao.evictSessionsBeyondKeeping(
    gateway,
    agent,
    key,
    49,
  )
  // Keep at most 50 sessions for the whole gateway.
  dao.evictGatewaySessionsBeyond(gateway, MAX_CACHED_SESSIONS)
  // Drop transcripts whose session row no longer exists.
  dao.evictGatewayOrphanedTranscripts(gateway)
}
