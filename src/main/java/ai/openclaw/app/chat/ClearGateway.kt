package ai.openclaw.app.chat

import androidx.room3.PooledConnection
import androidx.room3.usePrepared

/**
 * Deletes every command row of one gateway, its admission receipts and its branch scopes.
 */
internal suspend fun PooledConnection.clearGateway(
    dao: ChatOutboxDao,
    gateway: String,
    outbox: RoomChatCommandOutbox,
): Boolean {
    // Collect the gateway's command ids first, then delete each command row.
    for (id in dao.commandIdsForGateway(gateway)) outbox.deleteCommandRowLocked(this, id, dao)
    // Receipts go after the command rows; branch scopes are deleted last.
    dao.deleteAdmissionReceiptsForGateway(gateway)
    // The result is step()'s row flag, not a count of deleted scopes.
    return usePrepared(
        "DELETE FROM outbox_branch_scopes WHERE gatewayId = ?",
        clearGatewayStatement(gateway),
    )
}
