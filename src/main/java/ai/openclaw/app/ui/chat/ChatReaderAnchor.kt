/*
 * Keeps one chat row's latest layout state: the text layout reported through onTextLayout, and the
 * coordinates and owning list snapshot captured by modifier on each placement, after which the
 * owner is notified.
 */
package ai.openclaw.app.ui.chat

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextLayoutResult

class ChatReaderAnchor(
  val row: ChatReaderAnchors.Row,
) {
  var coordinates: LayoutCoordinates? = null
  var measurement: LazyListLayoutInfo? = null
  var textLayout: TextLayoutResult? = null
  /**
   * Counts placement callbacks, rising by one each time.
   */
  var placement = 0

  /**
   * Replaces any earlier text layout with the newest result.
   */
  val onTextLayout: (TextLayoutResult) -> Unit = { textLayout = it }

  // Records where this row was placed, snapshots the owning list's layout and notifies the owner.
  val modifier: Modifier =
    Modifier.onGloballyPositioned { placed ->
      coordinates = placed
      measurement = row.owner.layoutInfo
      placement++
      row.owner.placed()
    }

}
