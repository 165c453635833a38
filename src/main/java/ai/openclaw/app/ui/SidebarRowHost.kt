package ai.openclaw.app.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

/** The sidebar list that its rows are dragged in: one drag at a time, each with a new generation. */
class SidebarRowHost {
  private var generation = 0L

  /** The generation of the running drag, or null. */
  var activeGeneration: Long? = null
    private set

  internal fun begin(): Long = (++generation).also { activeGeneration = it }

  internal fun end() {
    activeGeneration = null
  }
}

/**
 * Detects a long-press vertical drag of a sidebar row in [host]: [onStart] gets the drag's
 * generation, [onDrag] each move, then [onEnd] (released) or [onCancel].
 */
internal suspend fun PointerInputScope.detectSidebarRowDrag(
  host: SidebarRowHost,
  onStart: (Long) -> Unit,
  onEnd: () -> Unit,
  onCancel: () -> Unit,
  onDrag: (PointerInputChange, Offset) -> Unit,
) {
  detectDragGesturesAfterLongPress(
    onDragStart = { onStart(host.begin()) },
    onDragEnd = {
      host.end()
      onEnd()
    },
    onDragCancel = {
      host.end()
      onCancel()
    },
    onDrag = onDrag,
  )
}
