/*
 * Two kinds of sidebar attention item: questions and approvals.
 */
package ai.openclaw.app.ui

enum class SidebarAttentionKind {
  Question,
  Approval,
}
