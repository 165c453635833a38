package ai.openclaw.app.ui

import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.window.layout.DisplayFeature
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import kotlinx.coroutines.CancellationException

/** The two panes on either side of a vertical fold, start and end in reading order (window coordinates). */
data class BookPaneBounds(val start: IntRect, val end: IntRect)

/** The panes above and below a half-opened horizontal fold, in window coordinates. */
data class TabletopPaneBounds(val upper: IntRect, val lower: IntRect)

private fun DisplayFeature.rect(): IntRect = IntRect(bounds.left, bounds.top, bounds.right, bounds.bottom)

private fun List<DisplayFeature>.folds(window: IntRect, orientation: FoldingFeature.Orientation): List<FoldingFeature> =
  filterIsInstance<FoldingFeature>().filter { it.orientation == orientation && it.rect().overlaps(window) }

/** Splits [window] at a separating vertical fold whose panes are both at least 200 dp wide; null otherwise. */
fun bookPaneBounds(window: IntRect, features: List<DisplayFeature>, dir: LayoutDirection, density: Density): BookPaneBounds? {
  val fold = features.folds(window, FoldingFeature.Orientation.VERTICAL).firstOrNull { it.isSeparating } ?: return null
  val hinge = fold.rect()
  val left = IntRect(window.left, window.top, hinge.left.coerceIn(window.left, window.right), window.bottom)
  val right = IntRect(hinge.right.coerceIn(window.left, window.right), window.top, window.right, window.bottom)
  val minimum = with(density) { 200.dp.roundToPx() }
  if (left.width < minimum || right.width < minimum) return null
  return if (dir == LayoutDirection.Ltr) BookPaneBounds(left, right) else BookPaneBounds(right, left)
}

/** Splits [window] at a half-opened horizontal fold (tabletop posture); null otherwise. */
fun tabletopPaneBounds(window: IntRect, features: List<DisplayFeature>, dir: LayoutDirection): TabletopPaneBounds? {
  val fold = features.folds(window, FoldingFeature.Orientation.HORIZONTAL)
    .firstOrNull { it.state == FoldingFeature.State.HALF_OPENED } ?: return null
  val hinge = fold.rect()
  val upper = IntRect(window.left, window.top, window.right, hinge.top.coerceIn(window.top, window.bottom))
  val lower = IntRect(window.left, hinge.bottom.coerceIn(window.top, window.bottom), window.right, window.bottom)
  if (upper.height <= 0 || lower.height <= 0) return null
  return TabletopPaneBounds(upper, lower)
}

/**
 * The part of [window] that no separating fold crosses: the larger side of the first such fold
 * (the start side when both are equal), or the whole window.
 */
fun foldSafeRegion(window: IntRect, features: List<DisplayFeature>, dir: LayoutDirection): IntRect {
  val fold = features.filterIsInstance<FoldingFeature>().firstOrNull { it.isSeparating && it.rect().overlaps(window) } ?: return window
  val hinge = fold.rect()
  return if (fold.orientation == FoldingFeature.Orientation.VERTICAL) {
    val left = IntRect(window.left, window.top, hinge.left.coerceIn(window.left, window.right), window.bottom)
    val right = IntRect(hinge.right.coerceIn(window.left, window.right), window.top, window.right, window.bottom)
    when {
      left.width > right.width -> left
      right.width > left.width -> right
      else -> if (dir == LayoutDirection.Ltr) left else right
    }
  } else {
    val upper = IntRect(window.left, window.top, window.right, hinge.top.coerceIn(window.top, window.bottom))
    val lower = IntRect(window.left, hinge.bottom.coerceIn(window.top, window.bottom), window.right, window.bottom)
    if (lower.height > upper.height) lower else upper
  }
}

/** Hands [onFeatures] the activity window's display features each time they change (none without an activity). */
@Composable
fun rememberWindowDisplayFeatureState(onFeatures: (List<DisplayFeature>) -> Unit) {
  val activity = LocalActivity.current
  val current = rememberUpdatedState(onFeatures)
  LaunchedEffect(activity) {
    if (activity == null) {
      current.value(emptyList())
      return@LaunchedEffect
    }
    try {
      WindowInfoTracker.getOrCreate(activity).windowLayoutInfo(activity).collect { current.value(it.displayFeatures) }
    } catch (err: CancellationException) {
      throw err
    } catch (_: Throwable) {
      // A device without window extensions reports no features.
      current.value(emptyList())
    }
  }
}
