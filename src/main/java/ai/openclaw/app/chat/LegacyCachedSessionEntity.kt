package ai.openclaw.app.chat

/**
 * A row of the legacy chat database's cached_sessions (version 8).
 */
data class LegacyCachedSessionEntity(
  val gatewayId: String,
  val agentId: String,
  val sessionKey: String,
  val displayName: String?,
  val updatedAtMs: Long?,
  val rowOrder: Int,
)
