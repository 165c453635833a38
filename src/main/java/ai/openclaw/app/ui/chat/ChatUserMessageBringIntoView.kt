package ai.openclaw.app.ui.chat

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize

import kotlinx.coroutines.CompletableDeferred

internal suspend fun chatUserMessageBringIntoView(
  placement: CompletableDeferred<IntSize>,
  requester: BringIntoViewRequester,
  action: ChatReaderAction,
) {
  // Waits for the measured size, then reveals the message from its top edge.
  val size = placement.await()
  // Full measured width from the origin. The action derives the height from the measured height.
  requester.bringIntoView(
    Rect(0f, 0f, size.width.toFloat(), action.viewportHeight(size.height)),
  )
}
