package ai.openclaw.app.ui

import androidx.compose.ui.unit.IntRect

/**
 * Each field is nullable, so any of the three can be absent on its own. [book] and [sidebarBand] are
 * content-local; [tabletop] stays in window coordinates (chat/ChatPaneLayout.kt intersects it with its window rect).
 */
data class FoldContentBounds(
  val book: BookPaneBounds?,
  val tabletop: TabletopPaneBounds?,
  val sidebarBand: IntRect?,
)
