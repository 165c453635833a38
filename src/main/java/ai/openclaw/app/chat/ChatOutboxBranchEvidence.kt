/*
 * Two sealed evidence kinds, each carrying the previous branch state: a set of leaf entry ids, or
 * history with persisted attempt counts.
 */
package ai.openclaw.app.chat

sealed interface ChatOutboxBranchEvidence {
  val previousState: ChatOutboxBranchState

  data class BranchListing(
    override val previousState: ChatOutboxBranchState,
    val leafEntryIds: Set<String>,
  ) : ChatOutboxBranchEvidence

  data class History(
    override val previousState: ChatOutboxBranchState,
    val persistedAttempts: Map<String, Int> = emptyMap(),
  ) : ChatOutboxBranchEvidence
}
