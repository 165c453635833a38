package ai.openclaw.app.ui

import androidx.compose.ui.unit.IntRect

/**
 * Each field is nullable, so any of the three can be absent on its own.
 */
internal data class FoldContentBounds(
  val book: BookPaneBounds?,
  val tabletop: TabletopPaneBounds?,
  val sidebarBand: IntRect?,
)
