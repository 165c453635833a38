package ai.openclaw.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/** One file of a session diff as the viewer shows it; selections compare views by identity. */
class SessionDiffFileView(val path: String, val lines: List<String>)

/** Selected lines of one file view, from [anchor] to [focus] (either order). */
data class SessionDiffSelection(val view: SessionDiffFileView, val anchor: Int, val focus: Int) {
  val lines: IntRange get() = minOf(anchor, focus)..maxOf(anchor, focus)

  fun extend(line: Int): SessionDiffSelection = copy(focus = line)
}

/** The key of a diff viewer's row: the line [line] of the file at [fileIndex]. */
data class SessionDiffLineKey(val fileIndex: Int, val line: Int)

/** The file view and line of the row at [position] in the viewer's list, or null off a line. */
internal fun sessionDiffLineAt(listState: LazyListState, files: List<SessionDiffFileView>, position: Offset): Pair<SessionDiffFileView, Int>? {
  val y = position.y.toInt() + listState.layoutInfo.viewportStartOffset
  val item = listState.layoutInfo.visibleItemsInfo.firstOrNull { y >= it.offset && y < it.offset + it.size } ?: return null
  val key = item.key as? SessionDiffLineKey ?: return null
  val view = files.getOrNull(key.fileIndex) ?: return null
  return if (key.line in view.lines.indices) view to key.line else null
}

/**
 * Starts a selection of [line] in [view] after a long press: a haptic tick, the end handle active,
 * and [selecting] armed for the drag when the press [movedFromOrigin] into a drag gesture.
 */
internal fun beginSessionDiffSelection(
  haptic: HapticFeedback,
  selection: MutableState<SessionDiffSelection?>,
  selecting: MutableState<Boolean>,
  activeHandle: MutableState<Pair<Boolean, Boolean>>,
  selectionPulse: MutableIntState,
  view: SessionDiffFileView,
  line: Int,
  movedFromOrigin: Boolean,
) {
  haptic.performHapticFeedback(HapticFeedbackType.LongPress)
  selection.value = SessionDiffSelection(view, line, line)
  activeHandle.value = false to true
  selectionPulse.intValue++
  selecting.value = movedFromOrigin
}
