/*
 * Binds a gateway id and outbox scope to a prepared statement, then runs it for one step.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteStatement

internal class EnsureBranchScopeBinder(
  private val gatewayId: String,
  private val scope: ChatOutboxScope,
) {
  fun invoke(statement: SQLiteStatement): Boolean {
    statement.bindScope(gatewayId, scope)
    return statement.step()
  }
}
