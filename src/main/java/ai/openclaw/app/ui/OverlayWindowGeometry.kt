package ai.openclaw.app.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect

/**
 * Only this module can construct it; equality compares both fields.
 */
data class OverlayWindowGeometry internal constructor(
  val activityExtent: IntRect,
  val activityToOverlay: IntOffset,
)
