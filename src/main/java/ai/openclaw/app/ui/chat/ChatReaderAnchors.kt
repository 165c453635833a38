package ai.openclaw.app.ui.chat

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The anchors of one transcript list: each anchored row records where it was placed, and [placements]
 * counts placements so a reader can follow them.
 */
class ChatReaderAnchors(private val listState: LazyListState) {
  val placements = mutableIntStateOf(0)

  inner class Row(val key: Any?) {
    val owner: ChatReaderAnchors get() = this@ChatReaderAnchors
  }

  val layoutInfo: LazyListLayoutInfo get() = listState.layoutInfo

  fun placed() {
    placements.intValue++
  }
}

/** The transcript's anchors; null outside a list that follows its reader. */
val LocalChatReaderAnchors: ProvidableCompositionLocal<ChatReaderAnchors?> = staticCompositionLocalOf { null }

/** An anchor for the row of [key] in the current transcript list, or null when there is none. */
@Composable
fun rememberChatReaderAnchor(key: Any?): ChatReaderAnchor? {
  val anchors = LocalChatReaderAnchors.current ?: return null
  return remember(anchors, key) { ChatReaderAnchor(anchors.Row(key)) }
}
