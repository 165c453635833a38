/*
 * Snapshot of an outbox branch; hadDeliverableCommands defaults to hadPendingCommands when not
 * passed.
 */
package ai.openclaw.app.chat

data class ChatOutboxBranchState(
  val epoch: Int,
  val lastActiveLeafEntryId: String?,
  val hadPendingCommands: Boolean,
  val hadDeliverableCommands: Boolean = hadPendingCommands,
  val switchPendingSinceMs: Long?,
  val needsReconciliation: Boolean,
  val revision: Int,
)
