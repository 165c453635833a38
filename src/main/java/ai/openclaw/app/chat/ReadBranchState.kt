/*
 * Maps the first row of a prepared branch-state query, bound to a gateway and scope, or returns
 * null when no row matches.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteStatement

internal fun readBranchState(
  statement: SQLiteStatement,
  gatewayId: String,
  scope: ChatOutboxScope,
): ChatOutboxBranchState? {
  statement.bindScope(gatewayId, scope)
  if (!statement.step()) return null
  return ChatOutboxBranchState(
    epoch = statement.getInt(0),
    lastActiveLeafEntryId = if (statement.isNull(1)) null else statement.getText(1),
    hadPendingCommands = false,
    switchPendingSinceMs = if (statement.isNull(2)) null else statement.getLong(2),
    needsReconciliation = statement.getBoolean(3),
    revision = statement.getInt(4),
  )
}
