package ai.openclaw.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.recalculateWindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.round
import androidx.window.layout.DisplayFeature

/**
 * Lays content out inside the host window and hands it the fold-related bounds, translated into
 * content-local coordinates; the tabletop panes stay in window coordinates, as ChatPaneLayout takes them.
 *
 * When book panes or a tabletop posture are detected, the content fills the whole host window;
 * otherwise it is measured and placed inside the fold-safe region. The content is clipped to its
 * bounds.
 */
@Composable
fun FoldAwareContent(
    features: List<DisplayFeature>,
    modifier: Modifier = Modifier,
    bookPanesEnabled: Boolean = false,
    tabletopEnabled: Boolean = false,
    content: @Composable (FoldContentBounds) -> Unit,
) {
    SubcomposeLayout(modifier.fillMaxSize()) { constraints ->
        val windowSize = IntSize(constraints.maxWidth, constraints.maxHeight)
        layout(windowSize.width, windowSize.height) {
            // Coordinates exist only during placement; before the first attach they are null and
            // the origin falls back to zero.
            val origin = coordinates?.positionInWindow()?.round() ?: IntOffset.Zero
            // Fold features are in window coordinates, so all bounds are computed there and
            // shifted by -origin afterwards.
            val windowBounds = IntRect(origin, windowSize)
            val bookPanes =
                if (bookPanesEnabled) {
                    bookPaneBounds(
                        windowBounds,
                        features,
                        layoutDirection,
                        this@SubcomposeLayout,
                    )
                } else {
                    null
                }
            val tabletop =
                if (tabletopEnabled) {
                    tabletopPaneBounds(windowBounds, features, layoutDirection)
                } else {
                    null
                }
            val safeBounds = foldSafeRegion(windowBounds, features, layoutDirection)
            // Book panes or tabletop get the whole window so the content can split itself across
            // the hinge.
            val contentBounds = if (bookPanes != null || tabletop != null) windowBounds else safeBounds
            val foldContentBounds =
                FoldContentBounds(
                    bookPanes?.let {
                        BookPaneBounds(
                            it.start.translate(-origin),
                            it.end.translate(-origin),
                        )
                    },
                    tabletop,
                    // The safe region is only exposed alongside a tabletop posture.
                    if (tabletop != null) safeBounds.translate(-origin) else null,
                )
            // Subcomposition happens during placement because the bounds depend on the position
            // read above.
            val placeable =
                subcompose(Unit) {
                    // Insets are recalculated so they match where this box actually lands, not the
                    // parent's edges.
                    Box(Modifier.recalculateWindowInsets().clipToBounds(), contentAlignment = Alignment.TopStart) {
                        content(foldContentBounds)
                    }
                }.single().measure(
                    Constraints.fixed(contentBounds.width, contentBounds.height),
                )
            // Converts back to local: origin (0, 100) with content top 100 places at y 0.
            placeable.place(contentBounds.left - origin.x, contentBounds.top - origin.y)
        }
    }
}
