/*
 * Lays out a child at bounds supplied by a FoldAwareSheetState and draws it only while the state
 * allows. The host always takes the full maximum constraints, and the child is measured at the
 * fixed size that state.place returns. Attaching installs a callback through which the state
 * re-triggers placement and drawing; detaching clears it and detaches the state.
 */
package ai.openclaw.app.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.node.invalidatePlacement
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection

private class SheetHostNode(
  var state: FoldAwareSheetState,
  var direction: LayoutDirection,
) : Modifier.Node(),
  LayoutModifierNode,
  DrawModifierNode {
  override fun onAttach() {
    state.setInvalidate {
      // Guards against the state firing the callback after the node has left the tree.
      if (isAttached) {
        invalidatePlacement()
        invalidateDraw()
      }
    }
  }

  override fun onDetach() {
    // An empty callback replaces the old one so the state stops invalidating this node.
    state.setInvalidate { }
    state.detach()
  }

  override fun MeasureScope.measure(measurable: Measurable, constraints: Constraints): MeasureResult {
    val hostSize = IntSize(constraints.maxWidth, constraints.maxHeight)
    return layout(hostSize.width, hostSize.height) {
      // Runs in the placement block, where coordinates are available; a null result or a revoked
      // state leaves the child unmeasured and unplaced.
      val bounds = state.place(coordinates, hostSize, direction)
      if (bounds != null && !state.revoked) {
        measurable.measure(Constraints.fixed(bounds.width, bounds.height))
          .place(bounds.left, bounds.top)
      }
    }
  }

  override fun ContentDrawScope.draw() {
    // Content is skipped whenever refresh returns false.
    if (state.refresh()) drawContent()
  }
}

/** Hosts a fold-aware sheet: places its content at [FoldAwareSheetState.place]'s bounds and draws it while they hold. */
internal fun SheetHostElement(state: FoldAwareSheetState, direction: LayoutDirection): Modifier =
  SheetHostNodeElement(state, direction)

private data class SheetHostNodeElement(
  val state: FoldAwareSheetState,
  val direction: LayoutDirection,
) : ModifierNodeElement<SheetHostNode>() {
  override fun create(): SheetHostNode = SheetHostNode(state, direction)

  override fun update(node: SheetHostNode) {
    if (node.state !== state) {
      // A new state takes over the node: the old one loses its invalidation and binding.
      if (node.isAttached) node.onDetach()
      node.state = state
      if (node.isAttached) node.onAttach()
    }
    // The direction is read at placement time and passed to state.place.
    node.direction = direction
  }
}
