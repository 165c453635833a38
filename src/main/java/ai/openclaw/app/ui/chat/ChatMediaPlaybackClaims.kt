/*
 * Keeps at most one active value, compared by identity. Claiming a different value releases the
 * previous one first, and predicates choose whether the current value is paused or released.
 */
package ai.openclaw.app.ui.chat

class ChatMediaPlaybackClaims<T : Any>(
  private val pause: (T) -> Unit,
  private val release: (T) -> Unit,
) {
  var active: T? = null
    private set

  fun claim(value: T) {
    // Claiming the current instance again does nothing and does not release it.
    if (active === value) return
    releaseActive()
    active = value
  }

  fun releaseIf(predicate: (T) -> Boolean): Boolean {
    val value = active?.takeIf(predicate) ?: return false
    active = null
    release(value)
    return true
  }

  fun pauseIf(predicate: (T) -> Boolean) {
    val value = active?.takeIf(predicate) ?: return
    pause(value)
  }

  fun releaseActive() {
    releaseIf { true }
  }
}
