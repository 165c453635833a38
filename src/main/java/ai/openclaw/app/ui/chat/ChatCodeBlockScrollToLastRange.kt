/*
 * Scrolls to the item just after the given ranges, then asks the requester to bring that item's
 * full height into view.
 */
package ai.openclaw.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.geometry.Rect
import kotlin.ranges.IntRange

internal suspend fun LazyListState.scrollChatCodeBlockToLastRange(
  ranges: List<IntRange>,
  requester: BringIntoViewRequester,
) {
  // Scrolling first puts this index into visibleItemsInfo, since `first` throws if no visible item
  // matches.
  scrollToItem(ranges.size)
  val viewport = layoutInfo
  // The item right after the ranges is the block's terminal item.
  val tail = viewport.visibleItemsInfo.first { it.index == ranges.size }
  val top = tail.offset.toFloat()
  requester.bringIntoView(
    Rect(0f, top, viewport.viewportSize.width.toFloat(), top + tail.size),
  )
}
