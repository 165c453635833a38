package ai.openclaw.app.chat

import androidx.room3.ColumnInfo
import androidx.room3.Entity

/**
 * A row of chat_cached_sessions. Eviction keeps sessions with a recent transcript first, then the
 * most recently accessed, then the lowest rowOrder.
 */
@Entity(tableName = "chat_cached_sessions", primaryKeys = ["gateway_id", "agent_id", "session_key"])
data class CachedSessionEntity(
  @ColumnInfo(name = "gateway_id") val gatewayId: String,
  @ColumnInfo(name = "agent_id") val agentId: String,
  @ColumnInfo(name = "session_key") val sessionKey: String,
  @ColumnInfo(name = "display_name") val displayName: String?,
  @ColumnInfo(name = "color") val color: String?,
  @ColumnInfo(name = "updated_at_ms") val updatedAtMs: Long?,
  @ColumnInfo(name = "status") val status: String?,
  @ColumnInfo(name = "started_at") val startedAt: Long?,
  @ColumnInfo(name = "ended_at") val endedAt: Long?,
  @ColumnInfo(name = "runtime_ms") val runtimeMs: Long?,
  @ColumnInfo(name = "output_tokens") val outputTokens: Long?,
  @ColumnInfo(name = "has_run_metadata") val hasRunMetadata: Boolean,
  @ColumnInfo(name = "row_order") val rowOrder: Int,
  @ColumnInfo(name = "is_transcript_recent") val isTranscriptRecent: Boolean = false,
  @ColumnInfo(name = "last_accessed_at") val lastAccessedAt: Long = 0L,
)
