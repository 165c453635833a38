/*
 * Binds the sheet state to the current view while in composition and detaches it on dispose,
 * handing state.publishMapping to rememberOverlayWindowGeometry as its callback. Content is
 * clipped, gets recalculated insets, and is centred horizontally at the top of the full available
 * area.
 */
package ai.openclaw.app.ui

import androidx.compose.foundation.layout.recalculateWindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView

@Composable
fun Modifier.foldAwareSheet(state: FoldAwareSheetState): Modifier {
  // Everything here runs in the caller's composition (a composable factory needs no composed).
  val direction = LocalLayoutDirection.current
  return run {
    val dialogView = LocalView.current
    // Keyed on both state and view, so a change to either detaches and rebinds.
    DisposableEffect(state, dialogView) {
      state.bind(dialogView)
      onDispose { state.detach() }
    }
    rememberOverlayWindowGeometry(state.activity, state.activityView, dialogView, state::publishMapping)

    this
      .then(SheetHostElement(state, direction))
      .clipToBounds()
      .recalculateWindowInsets()
      .layout { measurable, constraints ->
        val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
        // Fill the available space and centre the sheet horizontally.
        layout(constraints.maxWidth, constraints.maxHeight) {
          // Maximum constraints cap the child's width, so left is never negative; maxWidth 1001
          // with width 600 gives 200.
          val left = (constraints.maxWidth - placeable.width) / 2
          placeable.place(left, 0)
        }
      }
  }
}
