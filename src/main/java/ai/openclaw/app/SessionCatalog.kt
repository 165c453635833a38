package ai.openclaw.app

import ai.openclaw.app.ui.SidebarCatalogHost

/** A gateway's catalog of sessions kept outside the chat (one source, by host and workspace). */
data class SessionCatalog(
  val id: String,
  val label: String,
  val hosts: List<SidebarCatalogHost>,
)

/** One session of a catalog, which the chat can continue. */
data class SessionCatalogEntry(
  val id: String,
  val catalogId: String,
  val hostStableId: String,
  val title: String,
  val updatedAtMs: Long?,
)
