package ai.openclaw.app.chat

import androidx.sqlite.SQLiteStatement

internal fun bindBranchMutationStatement(
  statement: SQLiteStatement,
  needsReconciliation: Boolean,
  gateway: String,
  normalized: ChatOutboxScope,
  lease: ChatOutboxMutationLease?,
): Boolean {
  statement.bindBoolean(1, needsReconciliation)
  // The scope fills parameters 2 to 4 (gatewayId, sessionKey, ownerAgentId), so lease values start
  // at 5.
  bindScope(statement, gateway, normalized, 2)
  // Lease parameters are only present when the lease filter was appended to the query.
  if (lease != null) {
    statement.bindInt(5, lease.revision)
    statement.bindLong(6, lease.startedAtMs)
  }
  return statement.step()
}
