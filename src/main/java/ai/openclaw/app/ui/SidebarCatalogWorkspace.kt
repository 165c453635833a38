/*
 * Immutable workspace group holding an optional path and its ordered session entries.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.SessionCatalogEntry

data class SidebarCatalogWorkspace(
  val stableId: String,
  val label: String,
  val path: String?,
  val sessions: List<SessionCatalogEntry>,
)
