/*
 * Holds a bounded FIFO of shared chat drafts, each tagged with an owning composer, and publishes a
 * snapshot list through queued after every change to the queue. Each owner's head is its own
 * earliest draft. An owner can run work on that head under withHeadLease and drop it with
 * acknowledgeHead. The plain lock guards the deque and the owner map together. The headLease mutex
 * serializes head work against removeOwners.
 */
package ai.openclaw.app

import ai.openclaw.app.chat.ChatComposerOwner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ChatShareDraftQueue(private val capacity: Int = MAX_PENDING_CHAT_SHARES) {
  init {
    require(capacity > 0)
  }

  private val lock = Any()
  private val drafts = ArrayDeque<ChatShareDraft>()
  private val ownersById = LinkedHashMap<Long, ChatComposerOwner>()
  private val headLease = Mutex()

  private val _queued = MutableStateFlow<List<ChatShareDraft>>(emptyList())
  val queued: StateFlow<List<ChatShareDraft>> = _queued.asStateFlow()

  // Bumps whenever queued owners are reassigned.
  private val _ownerRevision = MutableStateFlow(0L)
  val ownerRevision: StateFlow<Long> = _ownerRevision.asStateFlow()

  fun enqueue(
    draft: ChatShareDraft,
    owner: ChatComposerOwner,
  ): Boolean = synchronized(lock) {
    // When the queue is full, the new draft is rejected and the caller gets false; older drafts
    // are never evicted.
    if (drafts.size >= capacity) return false
    drafts.addLast(draft)
    ownersById[draft.id] = owner
    publishQueueLocked()
    true
  }

  fun acknowledgeHead(
    id: Long,
    owner: ChatComposerOwner,
  ): Boolean = synchronized(lock) {
    // The head is per owner: with a queue of A1, B2, A3, owner A's head is 1 and B's is 2, so
    // acknowledging 3 as A fails until 1 is gone.
    val head = firstForOwnerLocked(owner) ?: return false
    if (head.id != id) return false
    drafts.remove(head)
    ownersById.remove(id)
    publishQueueLocked()
    true
  }

  suspend fun withHeadLease(
    id: Long,
    owner: ChatComposerOwner,
    block: suspend () -> Unit,
  ): Boolean {
    headLease.withLock {
      // The plain lock covers only this lookup, so block can suspend while just the headLease
      // mutex is held.
      val currentHead = synchronized(lock) { firstForOwnerLocked(owner) } ?: return false
      if (currentHead.id != id) return false
      block()
      return true
    }
  }

  fun migrateOwner(
    from: ChatComposerOwner,
    to: ChatComposerOwner,
  ) {
    if (from == to) return
    synchronized(lock) {
      val ids = ownersById.filterValues { it == from }.keys
      ids.forEach { id -> ownersById[id] = to }
      // The revision moves only when at least one draft actually changed owner.
      if (ids.isNotEmpty()) _ownerRevision.value += 1L
    }
  }

  fun clear() = synchronized(lock) {
    drafts.clear()
    ownersById.clear()
    publishQueueLocked()
  }

  /**
   * Remove every queued draft whose owner satisfies [matches].
   *
   * Holds [headLease] so an in-flight [withHeadLease] block finishes before the drafts are removed.
   */
  suspend fun removeOwners(matches: (ChatComposerOwner) -> Boolean) {
    headLease.withLock {
      synchronized(lock) {
        val removedIds = ownersById.filterValues(matches).keys
        if (removedIds.isEmpty()) return
        drafts.removeAll { it.id in removedIds }
        removedIds.forEach { ownersById.remove(it) }
        publishQueueLocked()
      }
    }
  }

  fun ownerOf(id: Long): ChatComposerOwner? = synchronized(lock) { ownersById[id] }

  internal fun size(): Int = synchronized(lock) { drafts.size }

  /**
   * The caller must hold lock; scanning from the front makes the first match that owner's oldest
   * draft.
   */
  private fun firstForOwnerLocked(owner: ChatComposerOwner): ChatShareDraft? =
    drafts.firstOrNull { ownersById[it.id] == owner }

  private fun publishQueueLocked() {
    // toList copies the deque, so collectors get a snapshot that later mutations do not touch; the
    // caller must hold lock.
    _queued.value = drafts.toList()
  }
}
