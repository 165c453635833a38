package ai.openclaw.app.chat

/**
 * One row of a gateway's session list.
 */
data class ChatSessionEntry(
  val key: String,
  val displayName: String?,
  val color: String? = null,
  val updatedAtMs: Long? = null,
  val status: String? = null,
  val startedAt: Long? = null,
  val endedAt: Long? = null,
  val runtimeMs: Long? = null,
  val outputTokens: Long? = null,
  val hasRunMetadata: Boolean = false,
  val ownerAgentId: String? = null,
  val hasActiveRun: Boolean? = null,
  val pinned: Boolean? = null,
  val unread: Boolean? = null,
  val category: String? = null,
)
