package ai.openclaw.app.chat

class RoomChatCommandOutbox(
  private val openDatabase: suspend () -> ClientStateDatabase,
) : ChatCommandOutbox {
  override suspend fun confirmBranchChange(
    gatewayId: String,
    scope: ChatOutboxScope,
    activeLeafEntryId: String?,
    lastError: String?,
    lease: ChatOutboxMutationLease?,
  ): Boolean {
    val db = openDatabase()
    val scopedGatewayId = scopedGatewayId(gatewayId) ?: return false
    val normalizedScope = normalizedScope(scope) ?: return false
    val normalizedLeaf = activeLeafEntryId?.trim()?.takeIf { it.isNotEmpty() }
    // A blank leaf id is rejected, not treated as "no leaf"; only an explicit null clears the
    // leaf.
    if (activeLeafEntryId != null && normalizedLeaf == null) return false
    return db.withOutboxTransaction {
      // Ensure the branch scope row exists before reading; a null read still returns false.
      ensureBranchScopeLocked(scopedGatewayId, normalizedScope)
      val state = readBranchStateLocked(scopedGatewayId, normalizedScope)
        ?: return@withOutboxTransaction false
      // A lease only confirms the pending switch it was taken for.
      if (lease != null && (state.revision != lease.revision || state.switchPendingSinceMs != lease.startedAtMs)) {
        return@withOutboxTransaction false
      }
      // A different leaf installs a new confirmed change based on the current epoch. The same leaf
      // only rewrites the state and keeps the epoch.
      if (state.lastActiveLeafEntryId != normalizedLeaf) {
        installConfirmedBranchChangeLocked(
          gatewayId = scopedGatewayId,
          scope = normalizedScope,
          baseEpoch = state.epoch,
          confirmedLeafEntryId = normalizedLeaf,
          lastError = lastError,
        )
        return@withOutboxTransaction true
      }
      val updated =
        writeBranchStateLocked(
          gatewayId = scopedGatewayId,
          scope = normalizedScope,
          epoch = state.epoch,
          confirmedLeafEntryId = normalizedLeaf,
        )
      // The result is whether the state write succeeded.
      updated
    }
  }

  override suspend fun deleteForSession(
    gatewayId: String,
    sessionKey: String,
    ownerAgentId: String,
  ) {
    val db = openDatabase()
    val scopedGatewayId = scopedGatewayId(gatewayId) ?: return
    val normalizedSessionKey = sessionKey.trim().takeIf { it.isNotEmpty() } ?: return
    val normalizedOwnerAgentId = normalizedOutboxOwnerAgentId(ownerAgentId) ?: return
    val dao = db.outboxDao()
    db.withOutboxTransaction {
      dao.deleteForSessionInTransaction(
        gatewayId = scopedGatewayId,
        sessionKey = normalizedSessionKey,
        ownerAgentId = normalizedOwnerAgentId,
      )
    }
  }
}
