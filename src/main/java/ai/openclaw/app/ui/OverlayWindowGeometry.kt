package ai.openclaw.app.ui

import android.app.Activity
import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize

/**
 * Only this module can construct it; equality compares both fields.
 */
data class OverlayWindowGeometry internal constructor(
  val activityExtent: IntRect,
  val activityToOverlay: IntOffset,
)

/**
 * Maps the activity window into the overlay window that shows [overlayView]: [OverlayWindowGeometry.activityExtent]
 * is the activity window's area in overlay coordinates, and adding [OverlayWindowGeometry.activityToOverlay]
 * to an activity-window position gives the overlay-window position. Null while either window is
 * detached or not laid out, or the activity is finishing.
 */
fun sampleOverlayWindowGeometry(activity: Activity?, activityView: View?, overlayView: View?): OverlayWindowGeometry? {
  if (activity == null || activity.isFinishing || activity.isDestroyed) return null
  val activityRoot = activityView?.takeIf { it.isAttachedToWindow }?.rootView ?: return null
  val overlayRoot = overlayView?.takeIf { it.isAttachedToWindow }?.rootView ?: return null
  if (activityRoot.width <= 0 || activityRoot.height <= 0 || overlayRoot.width <= 0 || overlayRoot.height <= 0) return null
  val activityOrigin = IntArray(2).also(activityRoot::getLocationOnScreen)
  val overlayOrigin = IntArray(2).also(overlayRoot::getLocationOnScreen)
  val offset = IntOffset(activityOrigin[0] - overlayOrigin[0], activityOrigin[1] - overlayOrigin[1])
  return OverlayWindowGeometry(IntRect(offset, IntSize(activityRoot.width, activityRoot.height)), offset)
}

/**
 * Hands [onGeometry] a fresh [sampleOverlayWindowGeometry] now and after every layout or scroll of
 * either window, so an anchor in the activity window can be followed from the overlay.
 */
@Composable
fun rememberOverlayWindowGeometry(
  activity: Activity?,
  activityView: View?,
  overlayView: View,
  onGeometry: (OverlayWindowGeometry?) -> Unit,
) {
  val current = rememberUpdatedState(onGeometry)
  DisposableEffect(activity, activityView, overlayView) {
    val publish = { current.value(sampleOverlayWindowGeometry(activity, activityView, overlayView)) }
    val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { publish() }
    val scrollListener = ViewTreeObserver.OnScrollChangedListener { publish() }
    // The observers are kept: a view's observer changes when it attaches, and removal must reach the one added to.
    val observers = listOfNotNull(activityView, overlayView).distinct().map { it.viewTreeObserver }
    observers.forEach {
      it.addOnGlobalLayoutListener(layoutListener)
      it.addOnScrollChangedListener(scrollListener)
    }
    publish()
    onDispose {
      observers.filter { it.isAlive }.forEach {
        it.removeOnGlobalLayoutListener(layoutListener)
        it.removeOnScrollChangedListener(scrollListener)
      }
    }
  }
}
