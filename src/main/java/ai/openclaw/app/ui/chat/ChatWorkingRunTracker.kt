/*
 * Keeps one remembered run so that a working indicator's start time stays fixed while its clock
 * key stays the same. Hiding the indicator forgets the run. A new key starts a run stamped with
 * the current time.
 */
package ai.openclaw.app.ui.chat

internal class ChatWorkingRunTracker(private val sessionKey: String) {
  private var current: ChatWorkingRun? = null

  fun resolve(
    indicatorVisible: Boolean,
    clockKey: String?,
    nowElapsedMs: Long,
    outputTokens: Long?,
  ): ChatWorkingRun? {
    if (!indicatorVisible) {
      current = null
      return null
    }

    // Calls without a key share one run for the session.
    val resolvedKey = clockKey ?: "$sessionKey:active"
    val previous = current
    if (previous != null && previous.clockKey == resolvedKey) {
      // The same key only refreshes the token count and keeps the original start time.
      if (previous.outputTokens != outputTokens) {
        current = previous.copy(outputTokens = outputTokens)
      }
      return current
    }

    return ChatWorkingRun(
      clockKey = resolvedKey,
      observedAtElapsedMs = nowElapsedMs,
      outputTokens = outputTokens,
    ).also { current = it }
  }
}
