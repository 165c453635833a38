/*
 * Room queries for a per-gateway chat cache: an owner row holding the default agent id, session
 * rows keyed by gateway, agent and session key, and messages under that same triple. Session
 * deletes and evictions touch only the sessions table, so messages of removed sessions remain
 * until evictGatewayOrphanedTranscripts runs.
 */
package ai.openclaw.app.chat

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Each member runs one SQL statement and suspends, so every one must be called from a
 * coroutine.
 */
@Dao
interface ChatCacheDao {
  /**
   * On a key conflict REPLACE drops the old row and inserts this one, so a repeat call overwrites
   * instead of failing.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsertGatewayOwner(row: CachedGatewayOwnerEntity)

  /**
   * Clears the messages of every agent and session under the gateway; session rows stay.
   */
  @Query("DELETE FROM chat_cached_messages WHERE gateway_id = :gatewayId")
  suspend fun deleteMessages(gatewayId: String)

  /**
   * Messages of these sessions remain until the orphan sweep removes them.
   */
  @Query("DELETE FROM chat_cached_sessions WHERE gateway_id = :gatewayId AND agent_id = :agentId")
  suspend fun deleteSessions(gatewayId: String, agentId: String)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun insertSessions(rows: List<CachedSessionEntity>)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun insertMessages(rows: List<CachedMessageEntity>)

  @Query("DELETE FROM chat_gateway_owners WHERE gateway_id = :gatewayId")
  suspend fun deleteGatewayOwner(gatewayId: String)

  @Query("DELETE FROM chat_cached_messages WHERE gateway_id = :gatewayId AND agent_id = :agentId AND session_key = :sessionKey")
  suspend fun deleteTranscript(gatewayId: String, agentId: String, sessionKey: String)

  /**
   * Leaves this session's messages in place.
   */
  @Query("DELETE FROM chat_cached_sessions WHERE gateway_id = :gatewayId AND agent_id = :agentId AND session_key = :sessionKey")
  suspend fun deleteSessionRow(gatewayId: String, agentId: String, sessionKey: String)

  @Query(
    """
    DELETE FROM chat_cached_messages
    WHERE gateway_id = :gatewayId
      AND NOT EXISTS (
        SELECT 1 FROM chat_cached_sessions
        WHERE chat_cached_sessions.gateway_id = chat_cached_messages.gateway_id
          AND chat_cached_sessions.agent_id = chat_cached_messages.agent_id
          AND chat_cached_sessions.session_key = chat_cached_messages.session_key
      )
    """
  )
  /**
   * Deletes messages that have no matching session row. For example, once session A/s1 is evicted,
   * the A/s1 messages go here.
   */
  suspend fun evictGatewayOrphanedTranscripts(gatewayId: String)

  @Query(
    """
    DELETE FROM chat_cached_sessions
    WHERE gateway_id = :gatewayId
      AND (agent_id, session_key) NOT IN (
        SELECT agent_id, session_key FROM chat_cached_sessions
        WHERE gateway_id = :gatewayId
        ORDER BY is_transcript_recent DESC, last_accessed_at DESC, row_order ASC
        LIMIT :keep
      )
    """
  )
  /**
   * Keeps the top keep sessions across all agents of the gateway, ranked with recent-transcript
   * rows first, then newest last_accessed_at, then lowest row_order. Six sessions with keep = 4
   * lose the two lowest-ranked.
   */
  suspend fun evictGatewaySessionsBeyond(gatewayId: String, keep: Int)

  @Query(
    """
    DELETE FROM chat_cached_sessions
    WHERE gateway_id = :gatewayId
      AND agent_id = :agentId
      AND session_key != :keepSessionKey
      AND (agent_id, session_key) NOT IN (
        SELECT agent_id, session_key FROM chat_cached_sessions
        WHERE gateway_id = :gatewayId
        ORDER BY is_transcript_recent DESC, last_accessed_at DESC, row_order ASC
        LIMIT :keep
      )
    """,
  )
  /**
   * Deletes only within one agent and never keepSessionKey, yet ranks gateway-wide. With keep = 2
   * and ranking B/x, A/y, A/z, A/k, only A/z is deleted.
   */
  suspend fun evictSessionsBeyondKeeping(gatewayId: String, agentId: String, keepSessionKey: String, keep: Int)

  /**
   * Null when the gateway has no owner row.
   */
  @Query("SELECT default_agent_id FROM chat_gateway_owners WHERE gateway_id = :gatewayId")
  suspend fun lastDefaultAgentId(gatewayId: String): String?

  @Query("DELETE FROM chat_cached_sessions WHERE gateway_id = :gatewayId")
  suspend fun deleteSessionsForGateway(gatewayId: String)

  @Query(
    """
    SELECT * FROM chat_cached_sessions
    WHERE gateway_id = :gatewayId AND agent_id = :agentId
    ORDER BY row_order ASC
    """,
  )
  suspend fun sessions(gatewayId: String, agentId: String): List<CachedSessionEntity>

  @Query(
    """
    SELECT * FROM chat_cached_sessions
    WHERE gateway_id = :gatewayId AND agent_id = :agentId AND session_key = :sessionKey
    """,
  )
  suspend fun session(gatewayId: String, agentId: String, sessionKey: String): CachedSessionEntity?

  @Query(
    """
    SELECT COALESCE(MAX(row_order), -1) + 1 FROM chat_cached_sessions
    WHERE gateway_id = :gatewayId AND agent_id = :agentId
    """,
  )
  /**
   * Highest row_order plus one, or 0 when the agent has no sessions; orders 0, 1 and 4 give 5.
   */
  suspend fun nextSessionRowOrder(gatewayId: String, agentId: String): Int

  @Query(
    """
    SELECT * FROM chat_cached_messages
    WHERE gateway_id = :gatewayId AND agent_id = :agentId AND session_key = :sessionKey
    ORDER BY message_order ASC
    """,
  )
  /**
   * Ascending message_order; empty when nothing is cached.
   */
  suspend fun messages(gatewayId: String, agentId: String, sessionKey: String): List<CachedMessageEntity>
}
