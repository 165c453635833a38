package ai.openclaw.app.chat

import kotlin.comparisons.compareValues

/** Orders pending tool calls by their start time. */
class PendingToolCallsByStartTime<T>() : Comparator<T> {

  /**
   * Equal start times compare as 0; elements that are not ChatPendingToolCall throw
   * ClassCastException.
   */
  override fun compare(a: T, b: T): Int =
      compareValues((a as ChatPendingToolCall).startedAtMs, (b as ChatPendingToolCall).startedAtMs)
}
