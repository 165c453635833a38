/*
 * Holds at most one session, tied to an owner compared by identity. Activating a new owner
 * releases the old session before creating the next one, and release acts only for the current
 * owner.
 */
package ai.openclaw.app.ui.chat

class ChatMediaSessionLifecycle<T : Any, S : Any>(
  private val release: (S) -> Unit,
) {
  private var activeOwner: T? = null
  private var activeSession: S? = null

  fun activate(
    owner: T,
    create: (T) -> S,
  ): S {
    if (activeOwner === owner) return checkNotNull(activeSession)
    releaseActive()
    // The owner and session are stored only after create returns, so if create throws, nothing is
    // active.
    return create(owner).also {
      activeOwner = owner
      activeSession = it
    }
  }

  fun release(owner: T) {
    if (activeOwner === owner) {
      releaseActive()
    }
  }

  private fun releaseActive() {
    activeSession?.let(release)
    activeSession = null
    activeOwner = null
  }
}
