/*
 * Clears all stored state for one gateway, session key and owner agent: command rows, then
 * admission receipts, then branch scope rows.
 */
package ai.openclaw.app.chat

import androidx.room3.PooledConnection

internal suspend fun RoomChatCommandOutbox.deleteForSession(
  connection: PooledConnection,
  dao: ChatOutboxDao,
  gateway: String,
  key: String,
  owner: String,
): Boolean {
  // Each command goes through deleteCommandRowLocked, and its per-row counts are ignored.
  for (commandId in dao.commandIdsForSession(gateway, key, owner)) {
    deleteCommandRowLocked(connection, commandId, dao)
  }
  dao.deleteAdmissionReceiptsForSession(gateway, key, owner)
  // The result is only this final statement's step value.
  return connection.usePrepared(
    "DELETE FROM outbox_branch_scopes WHERE gatewayId = ? AND sessionKey = ? AND ownerAgentId = ?",
  ) { statement ->
    bindDeleteForSessionScope(statement, gateway, key, owner)
  }
}
