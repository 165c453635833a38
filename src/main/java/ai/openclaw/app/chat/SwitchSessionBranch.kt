/*
 * Asks the gateway to move a session to another branch leaf, checks that the outbox saw the
 * change, then reloads history and, from it, the branch list. Returns true only if the outbox
 * confirmed the change and the branches refreshed; a failed confirmation or history reload
 * triggers outbox recovery.
 */
package ai.openclaw.app.chat

import kotlinx.serialization.json.JsonPrimitive

internal suspend fun ChatController.runSwitchSessionBranch(
  snapshot: ChatController.SessionActionSnapshot,
  leafEntryId: String,
  mutationLease: ChatOutboxMutationLease,
  switchGeneration: Long,
  actionHistoryGeneration: Long,
): Boolean {
  val params =
    sessionRequestParams(snapshot.sessionKey, snapshot.ownerAgentId) {
      put("leafEntryId", JsonPrimitive(leafEntryId))
    }
  requestGatewayBound(snapshot.gatewayScope?.gatewayId, "sessions.branches.switch", params.toString())
  val branchConfirmed =
    confirmOutboxBranchChange(snapshot, leafEntryId, mutationLease)
  // A newer switch returns false here, before the refreshes and the outbox recovery.
  if (!isCurrentBranchSwitch(snapshot, switchGeneration)) return false
  val applied = refreshHistoryForSessionAction(snapshot, actionHistoryGeneration)
  val branchesRefreshed =
    applied?.let {
      refreshSessionBranches(snapshot, it.branchState, ChatController.BranchRefreshPurpose.ReadOnly)
    } == true
  // Recover the outbox when the branch change or the history refresh could not be confirmed.
  if (!branchConfirmed || applied == null) {
    recoverOutboxAfterSessionMutationRefreshFailure(snapshot, mutationLease)
  }
  return branchConfirmed && branchesRefreshed
}
