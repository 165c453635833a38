/*
 * Immutable host entry with its workspaces, connection state, optional error text and load-more
 * flag.
 */
package ai.openclaw.app.ui

data class SidebarCatalogHost(
  val stableId: String,
  val label: String,
  val connected: Boolean,
  val errorText: String?,
  val workspaces: List<SidebarCatalogWorkspace>,
  val canLoadMore: Boolean,
)
