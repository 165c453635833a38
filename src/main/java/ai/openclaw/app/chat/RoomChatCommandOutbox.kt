/*
 * Persists chat commands queued for a gateway in a Room database, together with their attachment
 * chunks, a per-command delivery state and a per-session branch state, behind the
 * ChatCommandOutbox interface. Each operation first obtains the database through openDatabase, and
 * most normalize the gateway id, session key and owner, answering with an empty or neutral result
 * when one of them is unusable. Each write runs in one write transaction, mostly through
 * withOutboxTransaction, which creates the two branch tables before the work. Attempt versions and
 * scope revisions act as compare-and-set tokens: an update that finds a value other than the one
 * the caller read changes nothing and reports 0, false or null. Branch epochs separate commands of
 * the current conversation branch from those parked when the branch changes.
 */
package ai.openclaw.app.chat

import androidx.room3.PooledConnection
import androidx.room3.executeSQL
import androidx.room3.usePrepared
import androidx.room3.withWriteTransaction

/**
 * The database is obtained lazily through openDatabase, and it is called once at the start of each
 * operation rather than held in a field.
 */
class RoomChatCommandOutbox(
  private val openDatabase: suspend () -> ClientStateDatabase,
) : ChatCommandOutbox {

  /**
   * Wraps an already open database in a lambda, so both constructors share the same lookup path.
   */
  constructor(database: ClientStateDatabase) : this({ database })

  override suspend fun load(gatewayId: String): List<ChatOutboxItem> {
    val database = openDatabase()
    // An unusable gateway id gives an empty list rather than an error.
    val scopedGatewayId = scopedGatewayId(gatewayId) ?: return emptyList()
    return database.withOutboxTransaction { connection ->
      LoadOutboxWork(database, scopedGatewayId, this@RoomChatCommandOutbox)(connection)
    }
  }

  override suspend fun wasAdmitted(id: String): Boolean {
    val database = openDatabase()
    val dao = database.outboxDao()
    // A command counts as admitted while its row exists or once an admission receipt was stored,
    // so a command whose row was deleted can still report true.
    return dao.status(id) != null || dao.hasAdmissionReceipt(id)
  }

  override suspend fun enqueue(
    gatewayId: String,
    sessionKey: String,
    text: String,
    thinkingLevel: String,
    nowMs: Long,
    attachments: List<OutboxAttachmentPayload>,
    gatedEpoch: Long?,
    ownerAgentId: String?,
    idempotencyKey: String?,
  ): ChatOutboxEnqueueResult {
    val database = openDatabase()
    // Validation order matters: gateway, then session key, then owner are each checked before the
    // attachment limits, and any blank one gives Unavailable.
    val scopedGatewayId = scopedGatewayId(gatewayId) ?: return ChatOutboxEnqueueResult.Unavailable
    val normalizedSessionKey = sessionKey.trim().takeIf { it.isNotEmpty() }
      ?: return ChatOutboxEnqueueResult.Unavailable
    val normalizedOwnerAgentId = normalizedOutboxOwnerAgentId(ownerAgentId)
      ?: return ChatOutboxEnqueueResult.Unavailable
    // Sizes are summed as Long so that large attachments cannot overflow an Int; for example two 3
    // MB attachments give 6291456 bytes.
    val attachmentBytes = attachments.sumOf { it.bytes.size.toLong() }
    // The limit check works on the attachment list itself; the precomputed total is only passed on
    // to the stored command.
    if (!outboxCommandAttachmentsWithinByteLimits(attachments)) {
      return ChatOutboxEnqueueResult.AttachmentsTooLarge
    }
    val dao = database.outboxDao()
    // The command and its attachments are written in one outbox transaction.
    return database.withOutboxTransaction { _ ->
      enqueueChatCommand(
        dao = dao,
        gateway = scopedGatewayId,
        key = normalizedSessionKey,
        text = text,
        thinkingLevel = thinkingLevel,
        nowMs = nowMs,
        attachments = attachments,
        attachmentBytes = attachmentBytes,
        gatedEpoch = gatedEpoch,
        owner = normalizedOwnerAgentId,
        idempotencyKey = idempotencyKey,
        outbox = this@RoomChatCommandOutbox,
      )
    }
  }

  override suspend fun loadAttachments(id: String): List<LoadedOutboxAttachment> {
    val database = openDatabase()
    val dao = database.outboxDao()
    // Chunk reads here run outside a transaction, one query for the attachment list and one per
    // attachment.
    return dao.attachmentsForCommands(listOf(id)).map { entity ->
      // Join the stored chunks back into one byte array.
      val chunks = dao.chunksForAttachment(entity.id)
      // The array is sized to the total of all chunk sizes; with chunks of 3 and 5 bytes it holds
      // 8 bytes, and the second chunk is copied starting at offset 3.
      val bytes = ByteArray(chunks.sumOf { it.size })
      var offset = 0
      for (chunk in chunks) {
        chunk.copyInto(bytes, offset)
        offset += chunk.size
      }
      LoadedOutboxAttachment(entity.toAttachment(), bytes)
    }
  }

  override suspend fun updateStatusIfAttempt(
    id: String,
    expectedAttemptVersion: Int,
    status: ChatOutboxStatus,
    retryCount: Int,
    lastError: String?,
    expectedStatus: ChatOutboxStatus?,
  ): Int {
    val database = openDatabase()
    return database.withOutboxTransaction {
      // No delivery-state row means the attempt cannot be verified, so nothing is updated and 0 is
      // returned.
      val current = readDeliveryStateLocked(id) ?: return@withOutboxTransaction 0
      // A caller holding an older attempt version loses the race and changes nothing.
      if (current.attemptVersion != expectedAttemptVersion) return@withOutboxTransaction 0
      // The optional status check also guards against a concurrent status change within the same
      // attempt.
      if (expectedStatus != null && database.outboxDao().status(id) != expectedStatus.dbValue) {
        return@withOutboxTransaction 0
      }
      // The returned count is the result of the whole call, so 0 means nothing changed.
      val updated = database.outboxDao().updateStatus(
        id = id,
        status = status.dbValue,
        retryCount = retryCount,
        lastError = lastError,
      )
      // The delivery row is rewritten whole from the state read above, keeping epoch and flags;
      // with expected version 3, a Queued status stores 4 while any other status keeps 3.
      if (updated > 0) {
        // Requeueing starts a new attempt.
        insertDeliveryStateLocked(
          commandId = id,
          state = current.copy(
            attemptVersion = expectedAttemptVersion + if (status == ChatOutboxStatus.Queued) 1 else 0,
          ),
        )
      }
      updated
    }
  }

  override suspend fun claimForSendingIfAttempt(
    id: String,
    expectedAttemptVersion: Int,
    retryCount: Int,
    lastError: String?,
  ): Int {
    val database = openDatabase()
    return database.withOutboxTransaction {
      // The compare-and-claim check runs entirely inside the helper within this one transaction.
      claimForSendingIfAttempt(database, id, this@RoomChatCommandOutbox, expectedAttemptVersion, retryCount, lastError)
    }
  }

  override suspend fun pinSessionKey(id: String, sessionKey: String) {
    val database = openDatabase()
    // A blank session key is never pinned.
    val key = sessionKey.trim().ifEmpty { null } ?: return
    database.withOutboxTransaction {
      pinSessionKey(database, id, key, this@RoomChatCommandOutbox, it)
    }
  }

  override suspend fun requeueForRetryIfCurrent(
    gatewayId: String,
    id: String,
    expectedAttemptVersion: Int,
    expectedRetryCount: Int,
    expectedLastError: String?,
    nowMs: Long,
    gatedEpoch: Long?,
    ownerAgentId: String?,
    replacementId: String?,
  ): Int {
    val database = openDatabase()
    // A gateway id that cannot be scoped gives 0, the same answer as a lost race.
    val scoped = scopedGatewayId(gatewayId) ?: return 0
    val dao = database.outboxDao()
    // Every expected value is handed to the helper so that the retry only applies while the
    // command is unchanged since the caller read it.
    return database.withOutboxTransaction { connection ->
      requeueForRetryIfCurrentOnConnection(
        connection,
        dao,
        scoped,
        expectedRetryCount,
        expectedLastError,
        id,
        expectedAttemptVersion,
        ownerAgentId,
        replacementId,
        nowMs,
        gatedEpoch,
      )
    }
  }

  override suspend fun delete(id: String) {
    val database = openDatabase()
    // Plain write transaction; deleteCommandRowLocked creates the branch tables itself before
    // deleting.
    database.withWriteTransaction {
      deleteCommandRowLocked(this, id, database.outboxDao())
    }
  }

  override suspend fun deleteIfQueued(id: String): Boolean {
    val database = openDatabase()
    return database.withWriteTransaction {
      deleteIfQueued(this, database, id)
    }
  }

  override suspend fun confirmDeliveredAttempts(ids: Map<String, Int>): Int {
    val database = openDatabase()
    // An empty map returns 0 without opening a transaction, though the database has already been
    // obtained.
    if (ids.isEmpty()) return 0
    // The map pairs each command id with the attempt version the caller saw delivered.
    return database.withOutboxTransaction { connection ->
      confirmDeliveredAttempts(connection, ids, database)
    }
  }

  override suspend fun branchState(
    gatewayId: String,
    scope: ChatOutboxScope,
  ): ChatOutboxBranchState? =
    withBranchScope(gatewayId, scope) { normalizedGatewayId, normalizedScope ->
      readBranchStateWithPendingCommandsLocked(
        gatewayId = normalizedGatewayId,
        scope = normalizedScope,
      )
    }

  override suspend fun beginSessionMutation(
    gatewayId: String,
    scope: ChatOutboxScope,
    nowMs: Long,
  ): ChatOutboxMutationLease? =
    withBranchScope(gatewayId, scope) { normalizedGatewayId, normalizedScope ->
      if (expireBranchSwitchLeaseLocked(normalizedGatewayId, normalizedScope, nowMs)) {
        return@withBranchScope null
      }
      val state = readBranchStateLocked(normalizedGatewayId, normalizedScope) ?: return@withBranchScope null
      // A scope that needs reconciliation or already has a switch pending cannot start a mutation.
      if (state.needsReconciliation || state.switchPendingSinceMs != null) return@withBranchScope null
      // Queued, sending or accepted commands block the mutation; failed ones do not.
      if (unresolvedCountLocked(normalizedGatewayId, normalizedScope, includingFailed = false) > 0) return@withBranchScope null
      // Claims the switch lease only if no other switch is already pending.
      usePrepared(
        "UPDATE outbox_branch_scopes SET switchPendingSinceMs = ?, revision = revision + 1 WHERE gatewayId = ? AND sessionKey = ? AND ownerAgentId = ? AND switchPendingSinceMs IS NULL",
        sessionMutationStep(nowMs, normalizedGatewayId, normalizedScope),
      )
      // Reads SQLite changes() for the UPDATE above; 0 means another caller claimed the switch
      // first.
      if (changedRowsLocked() <= 0) return@withBranchScope null
      // The UPDATE incremented the revision, so the lease carries revision plus one; a row at
      // revision 7 gives a lease at revision 8, which later calls compare against.
      ChatOutboxMutationLease(state.revision + 1, nowMs)
    }

  override suspend fun cancelSessionMutation(
    gatewayId: String,
    scope: ChatOutboxScope,
    lease: ChatOutboxMutationLease,
  ): Boolean = updateBranchMutationState(gatewayId, scope, needsReconciliation = false, lease = lease) != null

  override suspend fun demoteSessionMutationToReconciliationState(
    gatewayId: String,
    scope: ChatOutboxScope,
    lease: ChatOutboxMutationLease?,
  ): ChatOutboxBranchState? = updateBranchMutationState(gatewayId, scope, needsReconciliation = true, lease = lease)

  // Reconciliation of a chat branch scope: it checks the stored branch state against the evidence
  // received, settles pending commands, and returns the resulting branch state.
  override suspend fun reconcileBranchScope(
    gatewayId: String,
    scope: ChatOutboxScope,
    evidence: ChatOutboxBranchEvidence,
    activeLeafEntryId: String?,
    activeTranscriptEntryIds: Set<String>,
    lastError: String?,
  ): ChatOutboxBranchState? {
    val database = openDatabase()
    val gatewayScope = scopedGatewayId(gatewayId) ?: return null
    val canonicalScope = normalizedScope(scope) ?: return null
    // A leaf id that is blank after trimming ends the whole call with null before any transaction
    // starts; a null leaf is allowed.
    val activeLeaf = activeLeafEntryId?.trim()?.ifEmpty { return null }
    // The caller's previous state is the concurrency token: its revision and epoch must still
    // match the stored row.
    val expectedState = evidence.previousState
    val capabilityEvidence = evidence as? ChatOutboxBranchEvidence.BranchListing
    val authorityEvidence = evidence as? ChatOutboxBranchEvidence.History
    return database.withOutboxTransaction {
      ensureBranchScopeLocked(gatewayScope, canonicalScope)
      var current = readBranchStateLocked(gatewayScope, canonicalScope)
        ?: return@withOutboxTransaction null
      if (
        current.revision != expectedState.revision ||
        current.epoch != expectedState.epoch
      ) {
        return@withOutboxTransaction null
      }
      val persistedActiveLeaf = expectedState.lastActiveLeafEntryId
      // Queued commands may only be adopted onto a new branch when a branch listing arrived, the
      // scope was awaiting reconciliation and it held no deliverable commands.
      val canAdoptUnreconciledQueuedCommands = capabilityEvidence != null &&
        expectedState.needsReconciliation && !expectedState.hadDeliverableCommands
      // Only branch listing evidence expires a stale switch lease, using the wall clock; the row
      // is reread because expiry changes its revision and sets needsReconciliation.
      current = if (
        capabilityEvidence != null &&
        expireBranchSwitchLeaseLocked(gatewayScope, canonicalScope, System.currentTimeMillis())
      ) {
        readBranchStateLocked(gatewayScope, canonicalScope)
          ?: return@withOutboxTransaction null
      } else {
        current
      }
      // A switch that is still pending and not expired blocks reconciliation.
      if (current.switchPendingSinceMs != null) return@withOutboxTransaction null
      val pendingCommandCount = unresolvedCountLocked(
        gatewayId = gatewayScope,
        scope = canonicalScope,
        includingFailed = false,
      )
      // With a stored leaf, visibility means the transcript contains it; without one, it needs
      // History evidence, a new leaf, and a persisted attempt that belongs to this scope, is not
      // parked, and matches the current attempt version and epoch.
      val activeLeafVisibleInObservedHistory = if (persistedActiveLeaf != null) {
        activeTranscriptEntryIds.contains(persistedActiveLeaf)
      } else if (activeLeaf == null || authorityEvidence == null) {
        false
      } else {
        authorityEvidence.persistedAttempts.any { (entryId, attemptVersion) ->
          val entry = database.outboxDao().command(entryId)
          entry != null &&
            entry.gatewayId == gatewayScope &&
            entry.branchScope() == canonicalScope &&
            entry.lastError?.contains(BRANCH_PARK_MARKER) != true &&
            readDeliveryStateLocked(entryId)?.let { delivery ->
              delivery.attemptVersion == attemptVersion &&
                delivery.branchEpoch == current.epoch
            } == true
        }
      }
      // A switch is approved when the leaf changed and the branch listing still shows the
      // previously stored leaf as a leaf.
      val approvedBranchSwitch = activeLeaf != null &&
        persistedActiveLeaf != null &&
        persistedActiveLeaf != activeLeaf &&
        capabilityEvidence?.leafEntryIds?.contains(persistedActiveLeaf) == true
      // Pending commands count as divergent input when history arrived or the previous state
      // already had pending commands or needed reconciliation.
      val receivedDivergentAuthorityWithQueuedInput = pendingCommandCount > 0 &&
        (
          evidence is ChatOutboxBranchEvidence.History ||
            expectedState.hadPendingCommands ||
            expectedState.needsReconciliation
        )
      // For example, stored leaf a and observed leaf a write state first; stored a, observed b and
      // a listing containing a take the confirmed-change path instead.
      val writePersistedStateFirst = !approvedBranchSwitch &&
        (
          persistedActiveLeaf == activeLeaf ||
            activeLeafVisibleInObservedHistory ||
            !canAdoptUnreconciledQueuedCommands
        )

      if (writePersistedStateFirst) {
        // Everything pending is parked, with no retained epoch, when the leaf moved out of sight
        // and either queued input diverged or no leaf is active.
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
        // The write is conditional on the revision read in this transaction; if it moved, the call
        // returns null.
        val written = writeBranchStateLocked(
          gatewayId = gatewayScope,
          scope = canonicalScope,
          epoch = current.epoch,
          lastActiveLeafEntryId = activeLeaf,
          expectedRevision = current.revision,
        )
        if (!written) return@withOutboxTransaction null
      } else {
        // Moves the scope to a new epoch and parks commands not carried onto it.
        installConfirmedBranchChangeLocked(
          gatewayId = gatewayScope,
          scope = canonicalScope,
          previousEpoch = current.epoch,
          activeLeafEntryId = activeLeaf,
          lastError = lastError,
          adoptQueuedCommands = canAdoptUnreconciledQueuedCommands,
        )
      }
      // The result is reread so that it reflects the parking and both pending flags.
      readBranchStateWithPendingCommandsLocked(gatewayScope, canonicalScope)
    }
  }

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
    // A leaf that was given but is blank after trimming is rejected rather than treated as no
    // leaf.
    if (activeLeafEntryId != null && normalizedLeaf == null) return false
    return db.withOutboxTransaction {
      ensureBranchScopeLocked(scopedGatewayId, normalizedScope)
      val state = readBranchStateLocked(scopedGatewayId, normalizedScope)
        ?: return@withOutboxTransaction false
      // A lease only confirms the pending switch it was taken for.
      if (lease != null && (state.revision != lease.revision || state.switchPendingSinceMs != lease.startedAtMs)) {
        return@withOutboxTransaction false
      }
      // A different leaf bumps the epoch and parks commands of the old branch.
      if (state.lastActiveLeafEntryId != normalizedLeaf) {
        installConfirmedBranchChangeLocked(
          gatewayId = scopedGatewayId,
          scope = normalizedScope,
          previousEpoch = state.epoch,
          activeLeafEntryId = normalizedLeaf,
          lastError = lastError,
        )
        return@withOutboxTransaction true
      }
      // The same leaf only clears the pending switch and the reconciliation flag and bumps the
      // revision; the result is whether the row was updated.
      writeBranchStateLocked(
        gatewayId = scopedGatewayId,
        scope = normalizedScope,
        epoch = state.epoch,
        lastActiveLeafEntryId = normalizedLeaf,
      )
    }
  }

  override suspend fun deleteForSession(
    gatewayId: String,
    sessionKey: String,
    ownerAgentId: String?,
  ) {
    val db = openDatabase()
    val scopedGatewayId = scopedGatewayId(gatewayId) ?: return
    // A blank session key or an unusable owner makes this a no-op.
    val normalizedSessionKey = sessionKey.trim().takeIf { it.isNotEmpty() } ?: return
    val normalizedOwnerAgentId = normalizedOutboxOwnerAgentId(ownerAgentId) ?: return
    val dao = db.outboxDao()
    db.withOutboxTransaction { connection ->
      deleteForSession(
        connection = connection,
        dao = dao,
        gateway = scopedGatewayId,
        key = normalizedSessionKey,
        owner = normalizedOwnerAgentId,
      )
    }
  }

  override suspend fun clearGateway(gatewayId: String) {
    val database = openDatabase()
    val gateway = scopedGatewayId(gatewayId) ?: return
    val dao = database.outboxDao()
    database.withOutboxTransaction { connection ->
      connection.clearGateway(dao, gateway, this@RoomChatCommandOutbox)
    }
  }

  override suspend fun failSendingAfterRestart() {
    val database = openDatabase()
    database.withOutboxTransaction { connection ->
      FailSendingAfterRestartWork(database, this@RoomChatCommandOutbox).invoke(connection)
    }
  }

  override suspend fun expireStale(gatewayId: String, nowMs: Long) {
    val database = openDatabase()
    val gateway = scopedGatewayId(gatewayId) ?: return
    val dao = database.outboxDao()
    // Commands older than 48 hours are considered stale.
    val cutoff = nowMs - 48 * 60 * 60 * 1_000L
    database.withWriteTransaction {
      ExpireStaleWork(dao, gateway, cutoff).invoke()
    }
  }

  suspend fun deleteCommandRowLocked(
    connection: PooledConnection,
    id: String,
    dao: ChatOutboxDao,
  ): Int {
    // Creates the branch tables first because delete() calls this outside withOutboxTransaction.
    ensureBranchStorageLocked(connection)
    // Chunks, attachments and delivery state go before the command row; the returned count comes
    // from deleting the command row alone.
    dao.deleteChunksForCommand(id)
    dao.deleteAttachmentsForCommand(id)
    connection.deleteDeliveryStateLocked(id)
    return dao.delete(id)
  }

  private suspend fun ensureBranchStorageLocked(connection: PooledConnection) {
    // Runs on every outbox transaction; IF NOT EXISTS makes repeated calls harmless, and the
    // composite primary key allows one row per gateway, session and owner.
    connection.executeSQL(
      "CREATE TABLE IF NOT EXISTS outbox_branch_scopes (gatewayId TEXT NOT NULL, sessionKey TEXT NOT NULL, ownerAgentId TEXT NOT NULL, branchEpoch INTEGER NOT NULL DEFAULT 0, lastActiveLeafEntryId TEXT, switchPendingSinceMs INTEGER, needsReconciliation INTEGER NOT NULL DEFAULT 0, revision INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(gatewayId, sessionKey, ownerAgentId))",
    )
    // Delivery rows are keyed by command id, and a new attempt starts at version 1.
    connection.executeSQL(
      "CREATE TABLE IF NOT EXISTS outbox_delivery_state (commandId TEXT NOT NULL PRIMARY KEY, attemptVersion INTEGER NOT NULL DEFAULT 1, branchEpoch INTEGER NOT NULL DEFAULT 0, parkedWasAccepted INTEGER NOT NULL DEFAULT 0, hadUnacknowledgedSend INTEGER NOT NULL DEFAULT 0)",
    )
  }

  // Runs the block in a write transaction after making sure the branch storage tables exist.
  private suspend fun <T> ClientStateDatabase.withOutboxTransaction(
    block: suspend PooledConnection.(PooledConnection) -> T,
  ): T =
    withWriteTransaction {
      ensureBranchStorageLocked(this)
      // The connection is passed both as receiver and as argument so blocks can use either form.
      block(this, this)
    }

  // Branch-scope and delivery-state helpers that run inside an outbox database transaction.
  private suspend fun <T> withBranchScope(gatewayId: String, scope: ChatOutboxScope, block: suspend PooledConnection.(String, ChatOutboxScope) -> T): T? {
    val database = openDatabase()
    val scopedGateway = scopedGatewayId(gatewayId) ?: return null
    val normalizedScope = normalizedScope(scope) ?: return null
    return database.withOutboxTransaction { connection ->
      connection.ensureBranchScopeLocked(scopedGateway, normalizedScope)
      block(connection, scopedGateway, normalizedScope)
    }
  }

  private fun normalizedScope(scope: ChatOutboxScope): ChatOutboxScope? {
    val sessionKey = scope.sessionKey.trim().takeIf { it.isNotEmpty() } ?: return null
    // Both parts must normalize, otherwise the scope is unusable and null is returned.
    val ownerAgentId = normalizedOutboxOwnerAgentId(scope.ownerAgentId) ?: return null
    return ChatOutboxScope(sessionKey = sessionKey, ownerAgentId = ownerAgentId)
  }

  internal suspend fun PooledConnection.ensureBranchScopeLocked(gatewayId: String, scope: ChatOutboxScope) {
    // INSERT OR IGNORE keeps an existing row untouched; a new row starts at epoch 0 and revision 0
    // with no pending switch.
    usePrepared("INSERT OR IGNORE INTO outbox_branch_scopes(gatewayId, sessionKey, ownerAgentId, branchEpoch, needsReconciliation, revision) VALUES (?, ?, ?, 0, 0, 0)") { statement ->
      statement.bindText(1, gatewayId)
      statement.bindText(2, scope.sessionKey)
      statement.bindText(3, scope.ownerAgentId)
      statement.step()
    }
  }

  internal suspend fun PooledConnection.ensureDeliveryStateLocked(command: OutboxCommandEntity, scope: ChatOutboxScope): ChatOutboxBranchState? {
    // The branch state may be null; it is returned so callers can use the epoch the command was
    // stamped with.
    val branch = readBranchStateLocked(command.gatewayId, scope)
    // A command that failed with an unconfirmed delivery keeps that mark in its new delivery state.
    val hadUnacknowledgedSend = ChatOutboxStatus.fromDb(command.status) == ChatOutboxStatus.Failed &&
      chatOutboxDisplayError(command.lastError) == "delivery unconfirmed; retry manually"
    // An existing delivery row, and with it its attempt version, is kept as is.
    usePrepared(
      "INSERT OR IGNORE INTO outbox_delivery_state(commandId, attemptVersion, branchEpoch, parkedWasAccepted, hadUnacknowledgedSend) VALUES (?, 1, ?, 0, ?)",
      EnsureDeliveryStateBinder(command, branch, hadUnacknowledgedSend)::invoke,
    )
    return branch
  }

  internal suspend fun PooledConnection.insertDeliveryStateLocked(commandId: String, state: DeliveryState) {
    // INSERT OR REPLACE overwrites every column, so callers must pass a complete state.
    usePrepared(
      "INSERT OR REPLACE INTO outbox_delivery_state(commandId, attemptVersion, branchEpoch, parkedWasAccepted, hadUnacknowledgedSend) VALUES (?, ?, ?, ?, ?)",
      InsertDeliveryStateBinder(commandId, state)::invoke,
    )
  }

  internal suspend fun PooledConnection.readDeliveryStateLocked(commandId: String): DeliveryState? =
    usePrepared("SELECT attemptVersion, branchEpoch, parkedWasAccepted, hadUnacknowledgedSend FROM outbox_delivery_state WHERE commandId = ?") { statement ->
      readDeliveryState(statement, commandId)
    }

  internal suspend fun PooledConnection.deleteDeliveryStateLocked(commandId: String) {
    usePrepared("DELETE FROM outbox_delivery_state WHERE commandId = ?") { statement ->
      statement.bindText(1, commandId)
      statement.step()
    }
  }

  // Branch-state reads and writes, the unresolved-command count, the expiry of
  // branch switch leases, and the mutation-state update, all run against a pooled
  // database connection.
  internal suspend fun PooledConnection.readBranchStateLocked(
    gatewayId: String,
    scope: ChatOutboxScope,
  ): ChatOutboxBranchState? {
    return usePrepared(
      "SELECT branchEpoch, lastActiveLeafEntryId, switchPendingSinceMs, needsReconciliation, revision " +
        "FROM outbox_branch_scopes WHERE gatewayId = ? AND sessionKey = ? AND ownerAgentId = ?",
    ) { statement ->
      // A null owner is matched as the empty string, so branch rows must store '' for it.
      // No branch row for this scope gives null.
      readBranchState(statement, gatewayId, scope)
    }
  }

  internal suspend fun PooledConnection.readBranchStateWithPendingCommandsLocked(
    gatewayId: String,
    scope: ChatOutboxScope,
  ): ChatOutboxBranchState? {
    val state = readBranchStateLocked(gatewayId, scope) ?: return null
    // For example, a scope holding only one failed command gives hadPendingCommands true and
    // hadDeliverableCommands false.
    return state.copy(
      hadPendingCommands = unresolvedCountLocked(gatewayId, scope, includingFailed = true) > 0,
      hadDeliverableCommands = unresolvedCountLocked(gatewayId, scope, includingFailed = false) > 0,
    )
  }

  private suspend fun PooledConnection.unresolvedCountLocked(
    gatewayId: String,
    scope: ChatOutboxScope,
    includingFailed: Boolean,
  ): Int {
    // The IN list is built from fixed literals only; nothing from the caller enters the SQL text.
    val statuses =
      if (includingFailed) {
        "'queued', 'sending', 'accepted', 'failed'"
      } else {
        "'queued', 'sending', 'accepted'"
      }
    return usePrepared(
      "SELECT COUNT(*) FROM outbox_commands WHERE gatewayId = ? AND sessionKey = ? AND " +
        "COALESCE(ownerAgentId, '') = ? AND status IN ($statuses)",
    ) { statement ->
      statement.bindText(1, gatewayId)
      statement.bindText(2, scope.sessionKey)
      statement.bindText(3, scope.ownerAgentId.orEmpty())
      statement.step()
      statement.getInt(0)
    }
  }

  internal suspend fun PooledConnection.changedRowsLocked(): Int =
    usePrepared("SELECT changes()") { statement ->
      statement.step()
      statement.getInt(0)
    }

  private suspend fun PooledConnection.expireBranchSwitchLeaseLocked(
    gatewayId: String,
    scope: ChatOutboxScope,
    nowMs: Long,
  ): Boolean {
    // Switch leases older than five minutes are treated as abandoned.
    val expiresBefore = nowMs - 300_000L
    // A NULL switchPendingSinceMs never satisfies <=, so scopes without a pending switch are
    // untouched; with nowMs 1000000, a switch started at 650000 expires and one started at 750000
    // does not.
    usePrepared(
      "UPDATE outbox_branch_scopes SET switchPendingSinceMs = NULL, needsReconciliation = 1, revision = revision + 1 " +
        "WHERE gatewayId = ? AND sessionKey = ? AND ownerAgentId = ? AND switchPendingSinceMs <= ?",
    ) { statement ->
      statement.bindText(1, gatewayId)
      statement.bindText(2, scope.sessionKey)
      statement.bindText(3, scope.ownerAgentId.orEmpty())
      statement.bindLong(4, expiresBefore)
      statement.step()
    }
    // True only when a lease was actually cleared.
    return changedRowsLocked() > 0
  }

  private suspend fun updateBranchMutationState(
    gatewayId: String,
    scope: ChatOutboxScope,
    needsReconciliation: Boolean,
    lease: ChatOutboxMutationLease?,
  ): ChatOutboxBranchState? =
    withBranchScope(gatewayId, scope) { normalizedGatewayId, normalizedScope ->
      // Null when the row's revision or pending switch no longer matches the lease.
      updateBranchMutationState(this@RoomChatCommandOutbox, normalizedGatewayId, normalizedScope, lease, needsReconciliation)
    }

  private suspend fun PooledConnection.writeBranchStateLocked(
    gatewayId: String,
    scope: ChatOutboxScope,
    epoch: Int,
    lastActiveLeafEntryId: String?,
    expectedRevision: Int? = null,
  ): Boolean {
    // Clears any pending switch and the reconciliation flag, and always bumps the revision when a
    // row matches.
    usePrepared(
      "UPDATE outbox_branch_scopes SET branchEpoch = ?, lastActiveLeafEntryId = ?, " +
        "switchPendingSinceMs = NULL, needsReconciliation = 0, revision = revision + 1 " +
        "WHERE gatewayId = ? AND sessionKey = ? AND ownerAgentId = ? " +
        "AND (? IS NULL OR revision = ?)",
    ) { statement ->
      statement.bindInt(1, epoch)
      if (lastActiveLeafEntryId == null) statement.bindNull(2) else statement.bindText(2, lastActiveLeafEntryId)
      statement.bindText(3, gatewayId)
      statement.bindText(4, scope.sessionKey)
      statement.bindText(5, scope.ownerAgentId.orEmpty())
      // With a null expected revision, parameter 6 makes the condition true for any revision, and
      // parameter 7 is never compared; with 4, only a row at revision 4 updates.
      if (expectedRevision == null) statement.bindNull(6) else statement.bindInt(6, expectedRevision)
      statement.bindInt(7, expectedRevision ?: -1)
      statement.step()
    }
    return changedRowsLocked() > 0
  }

  private suspend fun PooledConnection.installConfirmedBranchChangeLocked(
    gatewayId: String,
    scope: ChatOutboxScope,
    previousEpoch: Int,
    activeLeafEntryId: String?,
    lastError: String?,
    adoptQueuedCommands: Boolean = false,
  ) {
    // Each confirmed change advances the epoch by one, for example from 2 to 3.
    val nextEpoch = previousEpoch + 1
    // check throws IllegalStateException when the scope row was not updated, so the change cannot
    // go half-applied within the transaction.
    check(writeBranchStateLocked(gatewayId, scope, nextEpoch, activeLeafEntryId))
    if (adoptQueuedCommands) {
      // Queued commands move onto the new branch epoch so they are not parked below.
      val promoteQueuedSql =
        "UPDATE outbox_delivery_state SET branchEpoch = ? WHERE commandId IN (SELECT id FROM outbox_commands WHERE gatewayId = ? AND sessionKey = ? AND COALESCE(ownerAgentId, '') = ? AND status = 'queued')"
      // Stamping queued commands with the new epoch lets the park call below skip them.
      usePrepared(promoteQueuedSql) { statement ->
        statement.bindLong(1, nextEpoch.toLong())
        statement.bindText(2, gatewayId)
        statement.bindText(3, scope.sessionKey)
        statement.bindText(4, scope.ownerAgentId.orEmpty())
        statement.step()
      }
    }
    // Passing the new epoch as retained parks only commands left on older epochs.
    parkPendingCommandsLocked(gatewayId, scope, lastError, nextEpoch)
  }

  // Parks pending commands of the scope, skipping those on the retained epoch when one is given.
  // Commands that may already have reached the gateway are remembered as accepted.
  private suspend fun PooledConnection.parkPendingCommandsLocked(
    gatewayId: String,
    scope: ChatOutboxScope,
    lastError: String?,
    retainedEpoch: Int? = null,
  ) {
    // Without a retained epoch the filter is empty and every pending or failed command in the
    // scope is affected.
    val epochFilter = if (retainedEpoch == null) "" else " AND branchEpoch <> ?"
    val updateStatesSql =
      "UPDATE outbox_delivery_state SET parkedWasAccepted = CASE WHEN hadUnacknowledgedSend = 1 OR commandId IN (SELECT id FROM outbox_commands WHERE gatewayId = ? AND sessionKey = ? AND COALESCE(ownerAgentId, '') = ? AND status IN ('sending', 'accepted')) THEN 1 ELSE parkedWasAccepted END WHERE commandId IN (SELECT id FROM outbox_commands WHERE gatewayId = ? AND sessionKey = ? AND COALESCE(ownerAgentId, '') = ? AND status IN ('queued', 'sending', 'accepted', 'failed'))" +
        epochFilter
    // This statement must run before the status update below, because its CASE reads 'sending' and
    // 'accepted', which are lost once a command is parked as failed.
    usePrepared(updateStatesSql) { statement ->
      var index = 1
      // Binding is positional: six scope values, then the epoch only when a retained epoch was
      // given.
      statement.bindText(index++, gatewayId)
      statement.bindText(index++, scope.sessionKey)
      statement.bindText(index++, scope.ownerAgentId.orEmpty())
      statement.bindText(index++, gatewayId)
      statement.bindText(index++, scope.sessionKey)
      statement.bindText(index++, scope.ownerAgentId.orEmpty())
      retainedEpoch?.let { statement.bindLong(index++, it.toLong()) }
      statement.step()
    }
    // Only commands that have a delivery-state row can be parked by this statement.
    val updateCommandsSql =
      "UPDATE outbox_commands SET status = ?, lastError = ? WHERE gatewayId = ? AND sessionKey = ? AND COALESCE(ownerAgentId, '') = ? AND status IN ('queued', 'sending', 'accepted', 'failed') AND id IN (SELECT commandId FROM outbox_delivery_state WHERE 1 = 1" +
        epochFilter + ")"
    // Parked commands are failed with a branch-park marker after the error.
    usePrepared(
      updateCommandsSql,
      ParkCommandsBinder(lastError.orEmpty(), gatewayId, scope, retainedEpoch),
    )
  }

  /**
   * Mirrors one outbox_delivery_state row, with its integer flag columns read as Booleans.
   */
  data class DeliveryState(
    val attemptVersion: Int,
    val branchEpoch: Int,
    val parkedWasAccepted: Boolean,
    val hadUnacknowledgedSend: Boolean,
  )
}
