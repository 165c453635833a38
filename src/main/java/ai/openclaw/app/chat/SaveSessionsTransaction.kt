/*
 * Replaces one agent's cached session list under a transaction, capped at MAX_CACHED_SESSIONS, and
 * can append one retained session that the cap would otherwise drop.
 */
package ai.openclaw.app.chat

import androidx.room3.TransactionScope

internal class SaveSessionsTransaction(
  private val sessions: List<ChatSessionEntry>,
  private val retainedKey: String?,
  private val gateway: String,
  private val agent: String,
  private val dao: ChatCacheDao,
) {
  suspend operator fun invoke(scope: TransactionScope<Unit>) {
    val initialSessions = sessions.take(MAX_CACHED_SESSIONS)
    // Keep the retained session cached even when it falls outside the listed sessions.
    val retainedRow =
      retainedKey
        ?.takeIf { key -> initialSessions.none { it.key == key } }
        ?.let { key ->
          sessions.firstOrNull { it.key == key }?.toCachedSession(gateway, agent, 0)
            ?: dao.session(gateway, agent, key)
        }
    // With a cap of 20 and a retained row, only 19 listed sessions are kept, leaving room for it.
    val sessionLimit = MAX_CACHED_SESSIONS - (if (retainedRow != null) 1 else 0)
    val rows = sessions.take(sessionLimit).mapIndexed { index, session -> session.toCachedSession(gateway, agent, index) }
    dao.deleteSessions(gateway, agent)
    dao.insertSessions(rows)
    // The retained row goes after the listed rows, so its rowOrder equals rows.size.
    retainedRow?.let { row -> dao.insertSessions(listOf(row.copy(rowOrder = rows.size))) }
    dao.evictGatewaySessionsBeyond(gateway, MAX_CACHED_SESSIONS)
    dao.evictGatewayOrphanedTranscripts(gateway)
  }
}
