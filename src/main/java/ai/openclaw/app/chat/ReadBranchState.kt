package ai.openclaw.app.chat

import androidx.sqlite.SQLiteStatement

private fun readBranchState(
  statement: SQLiteStatement,
  gatewayId: String,
  scope: ChatOutboxScope,
): ChatOutboxBranchState? {
  statement.bindScope(gatewayId, scope)
  // Returns null when no branch row matches the scope. Column indices 0–4 must follow the
  // statement's select order.
  if (!statement.step()) return null
  return ChatOutboxBranchState(
    epoch = statement.getInt(0),
    activeCommandId = if (statement.isNull(1)) null else statement.getText(1),
    false,
    switchPendingSinceMs = if (statement.isNull(2)) null else statement.getLong(2),
    quarantined = statement.getBoolean(3),
    reconnectAttempts = statement.getInt(4),
  )
}
