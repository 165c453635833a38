package ai.openclaw.app.ui

import android.app.Activity
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.round
import androidx.window.layout.DisplayFeature

/**
 * One showing of a sheet in an overlay window (a dialog) over [activity]: it keeps the sheet
 * inside the part of the activity window that no fold crosses ([features], in activity-window
 * coordinates), and once [revoke]d it stays revoked, so each showing takes a new state.
 */
class FoldAwareSheetState(
  val activity: Activity?,
  val activityView: View?,
  private val features: List<DisplayFeature> = emptyList(),
) {
  private var overlayView: View? = null
  private var mapping: OverlayWindowGeometry? = null
  private var placedMapping: OverlayWindowGeometry? = null
  private var invalidate: () -> Unit = {}

  var revoked by mutableStateOf(false)
    private set

  fun revoke() {
    if (revoked) return
    revoked = true
    invalidate()
  }

  fun bind(view: View) {
    overlayView = view
  }

  fun detach() {
    overlayView = null
    mapping = null
    placedMapping = null
  }

  fun setInvalidate(block: () -> Unit) {
    invalidate = block
  }

  /** A changed mapping moves the sheet: the host places it again. */
  fun publishMapping(next: OverlayWindowGeometry?) {
    if (next == mapping) return
    mapping = next
    invalidate()
  }

  /**
   * The sheet's bounds within the host at [coordinates] of [size]: the host's part of the activity
   * window, cut to the side of a fold. Null while unmapped, revoked or with no room.
   */
  fun place(coordinates: LayoutCoordinates?, size: IntSize, direction: LayoutDirection): IntRect? {
    val current = mapping
    placedMapping = null
    if (revoked || current == null || coordinates?.isAttached != true) return null
    val origin = coordinates.positionInWindow().round()
    val host = IntRect(origin, size)
    if (!host.overlaps(current.activityExtent)) return null
    val area = host.intersect(current.activityExtent)
    // Fold features are in activity-window coordinates.
    val shift = current.activityToOverlay
    val safe = foldSafeRegion(area.translate(-shift), features, direction).translate(shift)
    if (safe.width <= 0 || safe.height <= 0) return null
    placedMapping = current
    return safe.translate(-origin)
  }

  /**
   * Whether the last placement still holds; when the windows have moved since, the new mapping is
   * published (the host places again) and this answers false until then.
   */
  fun refresh(): Boolean {
    if (revoked) return false
    val placed = placedMapping ?: return false
    val now = sampleOverlayWindowGeometry(activity, activityView, overlayView)
    if (now != placed) {
      publishMapping(now)
      return false
    }
    return true
  }
}
