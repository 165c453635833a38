/*
 * Identifies one sidebar attention item by gateway, kind, id, session and creation time.
 */
package ai.openclaw.app.ui

data class SidebarAttentionDisclosureIdentity(
  val gatewayStableId: String?,
  val kind: SidebarAttentionKind,
  val id: String,
  val sessionKey: String,
  val createdAtMs: Long,
)
