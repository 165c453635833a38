package ai.openclaw.app.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Clears an active diff selection on a completed tap. Both the down and the up are
 * observed in the Final pass, and a cancelled tap leaves the selection alone.
 */
internal suspend fun AwaitPointerEventScope.clearSelectionOnTap(selection: MutableState<SessionDiffSelection?>) {
  // requireUnconsumed = false lets a tap count even when an inner handler already consumed its
  // down, so taps on lines still clear.
  awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
  waitForUpOrCancellation(PointerEventPass.Final) ?: return
  selection.value = null
}
