/*
 * Suspends while collecting the list's interactions, pausing the reader whenever a drag starts.
 */
package ai.openclaw.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun LazyListState.collectChatCodeBlockInteractions(action: ChatReaderAction) {
  interactionSource.interactions.collect(ChatCodeBlockInteractionCollector(action))
}
