package ai.openclaw.app.chat

/**
 * A partial update of one session (`sessions.patch`): null fields stay as they are; the clear flags
 * remove the display name or label.
 */
data class ChatSessionPatch(
  val key: String,
  val ownerAgentId: String? = null,
  val archived: Boolean? = null,
  val displayName: String? = null,
  val clearDisplayName: Boolean = false,
  val category: String? = null,
  val pinned: Boolean? = null,
  val unread: Boolean? = null,
  val label: String? = null,
  val clearLabel: Boolean = false,
  val value: String? = null,
)
