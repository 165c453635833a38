package ai.openclaw.app.chat

import ai.openclaw.app.gateway.MessageReactionSummary
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** One emoji's reactions on a message: how many, and who (actor ids). */
data class ChatReactionSummary(
  val emoji: String,
  val count: Long,
  val actorIds: List<String>,
)

internal fun MessageReactionSummary.toChatReactionSummary(): ChatReactionSummary =
  ChatReactionSummary(emoji, count, identities.map { it.id })

/**
 * The reactions of the open session, by message id. Writes run one after another; a write is
 * current while no newer write for its message started and the session did not change.
 */
class ChatReactions {
  /** One reaction write; [awaitTurn] suspends until the write started before it has finished. */
  class Write internal constructor(
    val messageId: String,
    internal val serial: Long,
    internal val generation: Long,
    private val previous: Write?,
  ) {
    internal val done = CompletableDeferred<Unit>()

    suspend fun awaitTurn() {
      previous?.done?.await()
    }
  }

  private val lock = Any()
  private var serial = 0L
  private var generation = 0L
  private var last: Write? = null
  private val latestByMessage = HashMap<String, Long>()
  private val _byMessage = MutableStateFlow<Map<String, List<ChatReactionSummary>>>(emptyMap())
  val byMessage: StateFlow<Map<String, List<ChatReactionSummary>>> = _byMessage.asStateFlow()

  fun begin(messageId: String): Write = synchronized(lock) {
    Write(messageId, ++serial, generation, last).also {
      last = it
      latestByMessage[messageId] = it.serial
    }
  }

  fun finish(write: Write) {
    write.done.complete(Unit)
  }

  fun isCurrent(write: Write): Boolean = synchronized(lock) {
    write.generation == generation && latestByMessage[write.messageId] == write.serial
  }

  /** True when [write] may still be sent. */
  fun prepareWrite(write: Write): Boolean = isCurrent(write)

  fun applyWrite(write: Write, summaries: List<ChatReactionSummary>) = synchronized(lock) {
    if (write.generation != generation) return
    _byMessage.value = _byMessage.value + (write.messageId to summaries)
  }

  /** Replaces every message's reactions (a new session, or the gateway's full list). */
  fun replaceAll(reactions: Map<String, List<ChatReactionSummary>>) = synchronized(lock) {
    generation += 1
    latestByMessage.clear()
    _byMessage.value = reactions
  }
}
