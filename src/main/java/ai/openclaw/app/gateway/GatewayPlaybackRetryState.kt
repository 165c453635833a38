/*
 * Tracks a two-minute retry window that starts at construction: canAttempt reports whether the
 * window is still open, and nextDelayMs returns growing delays until it returns null once the
 * window closes.
 */
package ai.openclaw.app.gateway

import android.os.SystemClock

class GatewayPlaybackRetryState(
  private val startedAtMs: Long = SystemClock.elapsedRealtime(),
) {
  private var attempt: Int = 0

  fun canAttempt(nowMs: Long = SystemClock.elapsedRealtime()): Boolean =
    nowMs - startedAtMs < RETRY_WINDOW_MS

  // Exponential backoff, capped per step and by the time left in the retry window.
  fun nextDelayMs(nowMs: Long = SystemClock.elapsedRealtime()): Long? {
    val remainingMs = RETRY_WINDOW_MS - (nowMs - startedAtMs).coerceAtLeast(0L)
    if (remainingMs <= 0L) return null
    val shift = attempt.coerceAtMost(30)
    // Doubles from 500 ms (500, 1000, 2000, 4000) and then stays at 5000; capping the shift keeps
    // the multiply within Long range.
    val delayMs = (INITIAL_RETRY_DELAY_MS * (1L shl shift)).coerceAtMost(MAX_RETRY_DELAY_MS)
    attempt += 1
    return delayMs.coerceAtMost(remainingMs)
  }

  private companion object {
    const val RETRY_WINDOW_MS = 120_000L
    const val INITIAL_RETRY_DELAY_MS = 500L
    const val MAX_RETRY_DELAY_MS = 5_000L
  }
}
