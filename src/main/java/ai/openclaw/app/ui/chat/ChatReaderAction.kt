package ai.openclaw.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The reader of one chat timeline: it follows the stream to the end until the person drags the
 * timeline or a code block ([pause]), and again once they scroll back to the end or send. The sent
 * message's row, once following has laid it out, is brought into view from its top edge.
 */
internal class ChatReaderAction(private val timeline: LazyListState) {
  var following by mutableStateOf(true)
    private set
  // The outbox rows there were when the person sent; the first other row is the sent message.
  private var sentAfter by mutableStateOf<Set<String>?>(null)

  fun pause() {
    following = false
  }

  fun resume() {
    following = true
  }

  fun sent(knownOutboxIds: Set<String>) {
    following = true
    sentAfter = knownOutboxIds
  }

  /** Whether the outbox row [outboxId] is the message the person just sent, still to be brought into view. */
  fun reveals(outboxId: String): Boolean = sentAfter?.let { outboxId !in it } == true

  fun revealed() {
    sentAfter = null
  }

  /** A target's [measured] height, at most the timeline's viewport, so bringing it into view shows its top edge. */
  fun viewportHeight(measured: Int): Float {
    val viewport = timeline.layoutInfo.viewportSize.height
    return (if (viewport > 0) minOf(measured, viewport) else measured).toFloat()
  }
}

/** The reader of the timeline being composed; null outside a chat timeline. */
internal val LocalChatReaderAction: ProvidableCompositionLocal<ChatReaderAction?> = staticCompositionLocalOf { null }
