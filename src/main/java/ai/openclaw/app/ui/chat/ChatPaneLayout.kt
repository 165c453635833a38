/*
 * Lays out a chat screen's header, transcript, status and composer, either across the two panes of
 * a tabletop fold or inside one fold-safe region. The outer SubcomposeLayout composes its content
 * during placement, because choosing between the two arrangements needs this layout's position in
 * the window to compare against the pane bounds. From the pixel sizes it decides whether the split
 * is usable and whether the layout must be dense. It then hands pane rectangles in local
 * coordinates to ChatPaneMeasurePolicy, which measures and places the four slots by fixed child
 * index.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.ui.TabletopPaneBounds
import ai.openclaw.app.ui.foldSafeRegion
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.recalculateWindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.window.layout.DisplayFeature

// A usable tabletop split puts header, transcript and status in the upper pane
// and the composer in the lower pane; otherwise every slot shares the
// fold-safe region of the window.
@Composable
fun ChatPaneLayout(
  tabletopPanes: TabletopPaneBounds?,
  features: List<DisplayFeature>,
  minimumInputHeight: Dp,
  minimumHeaderHeight: Dp,
  minimumReaderHeight: Dp,
  touchTarget: Dp,
  modifier: Modifier = Modifier,
  header: @Composable (compact: Boolean, tabletop: Boolean) -> Unit,
  transcript: @Composable () -> Unit,
  status: @Composable () -> Unit,
  composer: @Composable (compact: Boolean, tabletop: Boolean) -> Unit,
) {
  SubcomposeLayout(modifier.fillMaxSize()) { constraints ->
    val width = constraints.maxWidth
    val height = constraints.maxHeight
    // Padding and spacing feed both the split check and the dense check below, so changing them
    // moves both thresholds.
    val padding = 10.dp.roundToPx()
    val spacing = 8.dp.roundToPx()
    val minimumInputHeightPx = minimumInputHeight.roundToPx()
    val minimumHeaderHeightPx = minimumHeaderHeight.roundToPx()
    val minimumReaderHeightPx = minimumReaderHeight.roundToPx()
    val statusHeightPx = touchTarget.roundToPx()
    // A pane narrower than this rules out the split even when its height would suffice.
    val minimumTabletopPaneWidth = 320.dp.roundToPx()

    layout(width, height) {
      // Without coordinates the window rectangle starts at zero, so pane bounds are compared as if
      // this layout sat at the window's top-left corner.
      val origin = coordinates?.positionInWindow()?.round() ?: IntOffset.Zero
      val window = IntRect(origin, IntSize(width, height))
      // Clipping each pane to the window keeps only the part this layout actually covers.
      val requestedLower = tabletopPanes?.lower?.intersect(window)
      val requestedUpper = tabletopPanes?.upper?.intersect(window)
      // Each pane must hold its minimum content plus padding on both edges, and the upper pane
      // also needs two gaps between header, reader and status.
      val splitAvailable =
        requestedUpper != null && requestedLower != null &&
          requestedUpper.width >= minimumTabletopPaneWidth &&
          requestedLower.width >= minimumTabletopPaneWidth &&
          requestedUpper.height >= minimumHeaderHeightPx + minimumReaderHeightPx +
            statusHeightPx + padding * 2 + spacing * 2 &&
          requestedLower.height >= minimumInputHeightPx + padding * 2

      // With a split the panes already avoid the fold, so the whole window is used; otherwise
      // foldSafeRegion picks the area and both panes share it.
      val foldSafe = if (splitAvailable) window else foldSafeRegion(window, features, layoutDirection)
      val upperGlobal = if (splitAvailable) checkNotNull(requestedUpper) else foldSafe
      val lowerGlobal = if (splitAvailable) checkNotNull(requestedLower) else foldSafe
      // Subtracting the origin turns window coordinates into this layout's own coordinates, which
      // is what placement uses.
      val upperBounds = upperGlobal.translate(-origin)
      val lowerBounds = lowerGlobal.translate(-origin)
      val lowerInputHeight =
        lowerBounds.height - if (splitAvailable) padding * 2 else 0
      // With padding 10, spacing 8, a 56px input minimum and a 48px touch target, the threshold is
      // 56 + 96 + 20 + 16 = 188, so a 150px shared region without a split is dense.
      val denseLayout =
        lowerInputHeight < minimumInputHeightPx + statusHeightPx * 2 +
          padding * 2 + spacing * 2
      // A dense single region drops the padding and the gaps so content gets every pixel.
      val inset = if (splitAvailable || !denseLayout) padding else 0
      val internalSpacing = if (splitAvailable || !denseLayout) spacing else 0

      // Only one slot is composed, so single() holds, and that child is measured at the full size
      // and placed at the origin.
      subcompose(Unit) {
        // The children must stay in the order header, transcript, status, composer, because
        // ChatPaneMeasurePolicy reads them by index.
        Layout(
          content = {
            Box { header(denseLayout, splitAvailable) }
            // Clipping keeps the transcript from painting outside its pane.
            Box(Modifier.recalculateWindowInsets().clipToBounds()) { transcript() }
            Box(Modifier.clipToBounds().verticalScroll(rememberScrollState())) {
              // Status is only shown when the tabletop split is in use.
              if (splitAvailable) Column { status() }
            }
            Box(Modifier.clipToBounds()) { composer(denseLayout, splitAvailable) }
          },
          measurePolicy =
            remember(
              upperBounds,
              inset,
              lowerBounds,
              splitAvailable,
              minimumHeaderHeightPx,
              minimumInputHeightPx,
              internalSpacing,
              minimumReaderHeightPx,
              width,
              height,
            ) {
              // The remember keys mean a new policy is built only when one of these values
              // changes.
              ChatPaneMeasurePolicy(
                upperBounds = upperBounds,
                inset = inset,
                lowerBounds = lowerBounds,
                splitAvailable = splitAvailable,
                minimumHeaderHeightPx = minimumHeaderHeightPx,
                minimumInputHeightPx = minimumInputHeightPx,
                internalSpacing = internalSpacing,
                minimumReaderHeightPx = minimumReaderHeightPx,
                width = width,
                height = height,
              )
            },
        )
      }.single().measure(Constraints.fixed(width, height)).place(0, 0)
    }
  }
}
