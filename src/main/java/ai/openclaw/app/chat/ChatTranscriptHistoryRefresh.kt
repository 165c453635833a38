package ai.openclaw.app.chat

/**
 * Orders the background refreshes of the open session's history: each refresh begins with an
 * [Owner] that supersedes the ones before, so a reply that comes back late is not applied over a
 * newer one.
 */
internal class ChatTranscriptHistoryRefresh {
  /** One refresh; it may apply its result while it is the newest. */
  class Owner internal constructor()

  private var current: Owner? = null

  fun begin(): Owner = synchronized(this) { Owner().also { current = it } }

  fun isCurrent(owner: Owner): Boolean = synchronized(this) { current === owner }
}
