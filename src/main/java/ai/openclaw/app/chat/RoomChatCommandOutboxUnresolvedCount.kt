/*
 * Binds gateway and scope, steps once, and returns the first column, or 0 when no row.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteStatement

internal fun unresolvedCountStatement(
  statement: SQLiteStatement,
  gatewayId: String,
  scope: ChatOutboxScope,
): Int {
  statement.bindScope(gatewayId, scope)
  return if (statement.step()) statement.getInt(0) else 0
}
