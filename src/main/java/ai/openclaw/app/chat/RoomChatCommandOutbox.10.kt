package ai.openclaw.app.chat

import androidx.room3.PooledConnection

class RoomChatCommandOutbox : ChatCommandOutbox {

  private suspend fun PooledConnection.installConfirmedBranchChangeLocked(
    gatewayId: String,
    scope: ChatOutboxScope,
    previousEpoch: Int,
    activeLeafEntryId: String?,
    lastError: String,
    adoptQueuedCommands: Boolean = false,
  ) {
    val nextEpoch = previousEpoch + 1
    // A failed branch write throws here, before any command is touched.
    check(writeBranchStateLocked(gatewayId, scope, nextEpoch, activeLeafEntryId))
    if (adoptQueuedCommands) {
      // Queued commands move onto the new branch epoch so they are not parked below.
      val promoteQueuedSql =
        "UPDATE outbox_delivery_state SET branchEpoch = ? WHERE commandId IN (SELECT id FROM outbox_commands WHERE gatewayId = ? AND sessionKey = ? AND COALESCE(ownerAgentId, '') = ? AND status = 'queued')"
      usePrepared(promoteQueuedSql) { statement ->
        statement.bindLong(1, nextEpoch.toLong())
        statement.bindText(2, gatewayId)
        statement.bindText(3, scope.sessionKey)
        // orEmpty pairs with COALESCE(ownerAgentId, '') so that a null owner matches a stored
        // null.
        statement.bindText(4, scope.ownerAgentId.orEmpty())
        statement.step()
      }
    }
    // Parking keeps nextEpoch, so only commands on older epochs are parked. Adopted queued
    // commands were moved onto nextEpoch just above, so they stay queued.
    parkPendingCommandsLocked(gatewayId, scope, lastError, nextEpoch)
  }

  // Parks pending commands of the scope, skipping those on the retained epoch when one is given.
  // Commands that may already have reached the gateway are remembered as accepted.
  private suspend fun PooledConnection.parkPendingCommandsLocked(
    gatewayId: String,
    scope: ChatOutboxScope,
    lastError: String,
    retainedEpoch: Int? = null,
  ) {
    // Both statements reuse this filter, and its parameter comes last because the filter is
    // appended at the end of each SQL string.
    val epochFilter = if (retainedEpoch == null) "" else " AND branchEpoch <> ?"
    val updateStatesSql =
      "UPDATE outbox_delivery_state SET parkedWasAccepted = CASE WHEN hadUnacknowledgedSend = 1 OR commandId IN (SELECT id FROM outbox_commands WHERE gatewayId = ? AND sessionKey = ? AND COALESCE(ownerAgentId, '') = ? AND status IN ('sending', 'accepted')) THEN 1 ELSE parkedWasAccepted END WHERE commandId IN (SELECT id FROM outbox_commands WHERE gatewayId = ? AND sessionKey = ? AND COALESCE(ownerAgentId, '') = ? AND status IN ('queued', 'sending', 'accepted', 'failed'))" +
        epochFilter
    // This statement must run before the status update below, because its CASE reads 'sending' and
    // 'accepted', which are lost once a command is marked 'parked'.
    usePrepared(updateStatesSql) { statement ->
      var index = 1
      statement.bindText(index++, gatewayId)
      statement.bindText(index++, scope.sessionKey)
      statement.bindText(index++, scope.ownerAgentId.orEmpty())
      statement.bindText(index++, gatewayId)
      statement.bindText(index++, scope.sessionKey)
      statement.bindText(index++, scope.ownerAgentId.orEmpty())
      retainedEpoch?.let { statement.bindLong(index++, it.toLong()) }
      statement.step()
    }
    // "WHERE 1 = 1" lets the optional filter start with AND whether or not it is present.
    val updateCommandsSql =
      "UPDATE outbox_commands SET status = ?, lastError = ? WHERE gatewayId = ? AND sessionKey = ? AND COALESCE(ownerAgentId, '') = ? AND status IN ('queued', 'sending', 'accepted', 'failed') AND id IN (SELECT commandId FROM outbox_delivery_state WHERE 1 = 1" +
        epochFilter + ")"
    usePrepared(updateCommandsSql) { statement ->
      var index = 1
      statement.bindText(index++, "parked")
      statement.bindText(index++, lastError)
      statement.bindText(index++, gatewayId)
      statement.bindText(index++, scope.sessionKey)
      statement.bindText(index++, scope.ownerAgentId.orEmpty())
      retainedEpoch?.let { statement.bindLong(index++, it.toLong()) }
      statement.step()
    }
  }

  /**
   * A blank gateway id yields null; " gw " becomes "gw".
   */
  private fun scopedGatewayId(gatewayId: String): String? =
    gatewayId.trim().takeIf(String::isNotEmpty)

  data class DeliveryState(
    val attemptVersion: Int,
    val branchEpoch: Int,
    val parkedWasAccepted: Boolean,
    val hadUnacknowledgedSend: Boolean,
  )
}
