package ai.openclaw.app.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * Swipe gutter toggle: a horizontal drag to the right (or left, when hiding) past the
 * touch slop, followed by 64dp of travel, reveals (hides) the line-number gutter once per
 * gesture. Revealing is only possible while the content is not scrolled horizontally.
 * Never fights with line selection: the gesture ends once a selection is active.
 */
internal suspend fun AwaitPointerEventScope.swipeLineNumberGutter(
  horizontalOffset: MutableFloatState,
  currentShowLineNumbers: State<Boolean>,
  selecting: MutableState<Boolean>,
  setLineNumbers: (Boolean) -> Unit,
) {
  val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
  // Both eligibility flags are fixed at the down; scrolling or toggling mid-gesture doesn't change
  // which direction may commit.
  val canReveal = horizontalOffset.floatValue == 0f
  val canHide = currentShowLineNumbers.value
  val swipeDistance = 64.dp.toPx()
  // null until a direction commits; then true means reveal and false means hide.
  var gutterDrag: Boolean? = null
  var swipedGutter = false
  while (true) {
    val event = awaitPointerEvent(PointerEventPass.Initial)
    val change = event.changes.firstOrNull { it.id == down.id } ?: break
    // A change already consumed elsewhere, or an active line selection, ends the gesture.
    if (change.isConsumed || selecting.value) return
    val delta = change.position - down.position
    if (gutterDrag == null) {
      if (abs(delta.x) > viewConfiguration.touchSlop && abs(delta.x) > abs(delta.y)) {
        val reveal = delta.x >= 0f
        // A horizontal swipe in a direction that isn't allowed ends the gesture unconsumed,
        // leaving it to other handlers.
        gutterDrag = if (if (reveal) canReveal else canHide) reveal else return
      }
      // Vertical travel past the slop before any horizontal commit is treated as a scroll, so the
      // gesture gives up.
      if (gutterDrag == null && abs(delta.y) > viewConfiguration.touchSlop) return
    }
    gutterDrag?.let { reveal ->
      change.consume()
      val distance = if (reveal) delta.x else -delta.x
      // swipedGutter limits this to one toggle per gesture, however far the drag continues past
      // 64dp.
      if (!swipedGutter && distance >= swipeDistance) {
        swipedGutter = true
        setLineNumbers(reveal)
      }
    }
    if (!change.pressed) break
  }
}
