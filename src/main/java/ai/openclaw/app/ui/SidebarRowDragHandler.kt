/*
 * Turns vertical pointer drags on a sidebar row into step commits by writing to Compose state the
 * caller owns. A drag start resets and flags that state, and each move adds its vertical delta to
 * the shared offset. Finishing and cancelling go to the supplied callbacks.
 */
package ai.openclaw.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

internal class SidebarRowDragHandler(
  private val rowHost: SidebarRowHost,
  private val finishDrag: () -> Unit,
  private val cancelDrag: () -> Unit,
  private val haptic: HapticFeedback,
  private val dragOffset: MutableFloatState,
  private val dragGeneration: MutableLongState,
  private val dragging: MutableState<Boolean>,
  private val currentOnDragActiveChange: State<(Boolean) -> Unit>,
  private val commitOnRelease: Boolean,
  private val dragThresholdPx: Float,
  private val currentOnDragCommit: State<((Int) -> Unit)?>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // Resetting the offset first keeps travel from an earlier drag out of the new drag's threshold
    // count.
    val start: (Long) -> Unit = { generation ->
      dragOffset.floatValue = 0f
      dragGeneration.longValue = generation
      dragging.value = true
      haptic.performHapticFeedback(HapticFeedbackType.LongPress)
      currentOnDragActiveChange.value(true)
    }
    detectSidebarRowDrag(
      rowHost,
      start,
      finishDrag,
      cancelDrag,
    ) { change, dragAmount ->
      change.consume()
      dragOffset.floatValue += dragAmount.y
      // Without commit-on-release, each full threshold of travel commits one step immediately.
      if (!commitOnRelease && abs(dragOffset.floatValue) >= dragThresholdPx) {
        // The sign of the accumulated offset picks the step: upward travel gives -1 and downward
        // travel gives +1.
        val delta = if (dragOffset.floatValue < 0f) -1 else 1
        currentOnDragCommit.value?.invoke(delta)
        // Keeps the surplus: with a threshold of 40 and an offset of 95, this commits +1 and
        // leaves 55, which commits again on the next move event.
        dragOffset.floatValue -= delta * dragThresholdPx
      }
    }
  }
}
