/*
 * Immutable attention details for one session key, compared by all six fields.
 */
package ai.openclaw.app.ui

data class SidebarAttentionRequest(
  val kind: SidebarAttentionKind,
  val id: String,
  val sessionKey: String,
  val preview: String,
  val count: Int,
  val createdAtMs: Long,
)
