/*
 * Turns a long press on a diff row into a line selection, then lets the same pointer drag to
 * extend it. Rows are found by position through sessionDiffLineAt, and the selecting flag is
 * shared with the gutter swipe, which stops once it is set.
 */
package ai.openclaw.app.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.selectOnLongPress(
  listState: LazyListState,
  files: List<SessionDiffFileView>,
  haptic: HapticFeedback,
  selection: MutableState<SessionDiffSelection?>,
  selecting: MutableState<Boolean>,
  activeHandle: MutableState<Pair<Boolean, Boolean>>,
  selectionPulse: MutableIntState,
) {
  val down = awaitFirstDown(requireUnconsumed = false)
  // A press that lands on no diff row ends the gesture at once.
  val origin = sessionDiffLineAt(listState, files, down.position) ?: return
  awaitLongPressOrCancellation(down.id) ?: return
  beginSessionDiffSelection(haptic, selection, selecting, activeHandle, selectionPulse, origin.first, origin.second, movedFromOrigin = true)
  // Only enter the drag loop when beginning the selection armed it.
  if (!selecting.value) return
  // From here on, any exit that leaves the selection still active (including
  // cancellation) clears it, not only the clean pointer-up below.
  try {
    while (true) {
      // The Initial pass lets this loop consume each move before handlers in later passes see it.
      val event = awaitPointerEvent(pass = PointerEventPass.Initial)
      val change = event.changes.firstOrNull { it.id == down.id } ?: break
      // Another handler already took this move, so the drag stops and the finally block drops the
      // selection.
      if (change.isConsumed) break
      change.consume()
      val row = sessionDiffLineAt(listState, files, change.position)
      if (row != null) {
        // The range is extended only within the same file view, checked by identity, so dragging
        // onto another file leaves it unchanged.
        selection.value?.let { current ->
          if (current.view === row.first) selection.value = current.extend(row.second)
        }
      }
      // Clearing selecting before the break keeps the finally block from discarding a selection
      // made by a normal release.
      if (!change.pressed) {
        selecting.value = false
        break
      }
    }
  } finally {
    if (selecting.value) {
      selecting.value = false
      selection.value = null
    }
  }
}
