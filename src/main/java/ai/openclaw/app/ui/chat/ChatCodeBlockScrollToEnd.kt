package ai.openclaw.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.geometry.Rect

internal suspend fun LazyListState.scrollChatCodeBlockToEnd(
  requester: BringIntoViewRequester,
  action: ChatReaderAction,
) {
  // Jump to the block's last item first so the viewport size read below reflects that layout.
  scrollToItem((layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
  val viewport = layoutInfo.viewportSize
  requester.bringIntoView(
    Rect(0f, 0f, viewport.width.toFloat(), action.viewportHeight(viewport.height)),
  )
}
