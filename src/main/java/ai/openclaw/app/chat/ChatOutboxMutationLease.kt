/*
 * Holds a revision number and the millisecond time a mutation started.
 */
package ai.openclaw.app.chat

data class ChatOutboxMutationLease(
  val revision: Int,
  val startedAtMs: Long,
)
