/*
 * Binds a branch-state write in parameter order (epoch, optional leaf id, scope from parameter 3,
 * expected revision), then steps the statement once.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteStatement

private fun bindBranchStateStatement(
  statement: SQLiteStatement,
  epoch: Int,
  lastActiveLeafEntryId: String?,
  gatewayId: String,
  scope: ChatOutboxScope,
  expectedRevision: Int?,
): Boolean {
  statement.bindInt(1, epoch)
  // A null leaf id is bound as SQL NULL, not as text.
  if (lastActiveLeafEntryId == null) {
    statement.bindNull(2)
  } else {
    statement.bindText(2, lastActiveLeafEntryId)
  }
  bindScope(statement, gatewayId, scope, 3)
  // The expected revision is bound twice, at parameters 6 and 7.
  for (index in 6..7) {
    if (expectedRevision == null) statement.bindNull(index) else statement.bindInt(index, expectedRevision)
  }
  return statement.step()
}
