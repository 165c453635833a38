package ai.openclaw.app.chat

// Reconciliation of a chat branch scope: it checks the stored branch state against the evidence
// received, settles pending commands, and returns the resulting branch state.
class RoomChatCommandOutbox(
  private val openDatabase: suspend () -> ClientStateDatabase,
) : ChatCommandOutbox {
  override suspend fun reconcileBranchScope(
    gatewayId: String,
    scope: ChatOutboxScope,
    evidence: ChatOutboxBranchEvidence,
    activeLeafEntryId: String?,
    activeTranscriptEntryIds: Set<String>,
    lastError: String?,
  ): ChatOutboxBranchState? {
    val database = openDatabase()
    val gatewayScope = gatewayId.scopedGatewayId() ?: return null
    val canonicalScope = scope.normalizedScope() ?: return null
    // A blank leaf id returns null from the whole call, not just this expression; a null leaf id
    // stays null.
    val activeLeaf = activeLeafEntryId?.trim()?.ifEmpty { return null }
    val expectedState = evidence.previousState
    val capabilityEvidence = evidence as? ChatOutboxBranchEvidence.BranchListing
    val authorityEvidence = evidence as? ChatOutboxBranchEvidence.History
    return database.withOutboxTransaction {
      ensureBranchScopeLocked(gatewayScope, canonicalScope)
      var current = readBranchStateLocked(gatewayScope, canonicalScope)
        ?: return@withOutboxTransaction null
      // Evidence built against another revision or epoch is stale, so nothing is written and null
      // is returned.
      if (
        current.revision != expectedState.revision ||
        current.epoch != expectedState.epoch
      ) {
        return@withOutboxTransaction null
      }
      val persistedActiveLeaf = expectedState.lastActiveLeafEntryId
      val canAdoptUnreconciledQueuedCommands = capabilityEvidence != null &&
        expectedState.needsReconciliation && !expectedState.hadDeliverableCommands
      // Only branch-listing evidence expires a switch lease, and a lease that expired changes the
      // row, so it is read again.
      current = if (
        capabilityEvidence != null &&
        expireBranchSwitchLeaseLocked(gatewayScope, canonicalScope, System.currentTimeMillis())
      ) {
        readBranchStateLocked(gatewayScope, canonicalScope)
          ?: return@withOutboxTransaction null
      } else {
        current
      }
      // While a branch switch is pending, no evidence is reconciled.
      if (current.switchPendingSinceMs != null) return@withOutboxTransaction null
      val pendingCommandCount = unresolvedCountLocked(
        gatewayId = gatewayScope,
        scope = canonicalScope,
        deliverableOnly = true,
      )
      val activeLeafVisibleInObservedHistory = if (persistedActiveLeaf != null) {
        activeTranscriptEntryIds.contains(persistedActiveLeaf)
      } else if (activeLeaf == null || authorityEvidence == null) {
        false
      } else {
        // Without a stored leaf, the leaf counts as visible only if a history attempt matches a
        // command of this gateway and scope that is not parked, with the same attempt version and
        // the current epoch.
        authorityEvidence.persistedAttempts.any { (entryId, attemptVersion) ->
          val entry = database.outboxDao().command(entryId)
          entry != null &&
            entry.gatewayId == gatewayScope &&
            entry.branchScope() == canonicalScope &&
            entry.lastError?.contains("\n# branch-park:") != true &&
            readDeliveryStateLocked(entryId)?.let { delivery ->
              delivery.attemptVersion == attemptVersion &&
                delivery.branchEpoch == current.epoch
            } == true
        }
      }
      val approvedBranchSwitch = activeLeaf != null &&
        persistedActiveLeaf != null &&
        persistedActiveLeaf != activeLeaf &&
        capabilityEvidence?.leafEntryIds?.contains(persistedActiveLeaf) == true
      val receivedDivergentAuthorityWithQueuedInput = pendingCommandCount > 0 &&
        (
          evidence is ChatOutboxBranchEvidence.History ||
            expectedState.hadPendingCommands ||
            expectedState.needsReconciliation
        )
      val writePersistedStateFirst = !approvedBranchSwitch &&
        (
          persistedActiveLeaf == activeLeaf ||
            activeLeafVisibleInObservedHistory ||
            !canAdoptUnreconciledQueuedCommands
        )

      if (writePersistedStateFirst) {
        // Queued commands are parked only when the leaf changed without being seen in history, and
        // either queued input exists or the leaf was cleared.
        if (
          persistedActiveLeaf != activeLeaf &&
          !activeLeafVisibleInObservedHistory &&
          (receivedDivergentAuthorityWithQueuedInput || activeLeaf == null)
        ) {
          parkPendingCommandsLocked(
            gatewayId = gatewayScope,
            scope = canonicalScope,
            lastError = lastError,
          )
        }
        val written = writeBranchStateLocked(
          gatewayId = gatewayScope,
          scope = canonicalScope,
          epoch = current.epoch,
          activeLeafEntryId = activeLeaf,
          expectedRevision = current.revision,
        )
        // A failed revision-guarded write aborts with null.
        if (!written) return@withOutboxTransaction null
      } else {
        // This path retires the current epoch instead of rewriting it.
        installConfirmedBranchChangeLocked(
          gatewayId = gatewayScope,
          scope = canonicalScope,
          epochToRetire = current.epoch,
          leaf = activeLeaf,
          lastError = lastError,
          adoptUnreconciledQueuedCommands = canAdoptUnreconciledQueuedCommands,
        )
      }
      readBranchStateWithPendingCommandsLocked(gatewayScope, canonicalScope)
    }
  }

}
