/*
 * Pairs a session catalog with whether its sidebar section is expanded.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.SessionCatalog

data class SidebarCatalogSection(
  val catalog: SessionCatalog,
  val expanded: Boolean,
)
