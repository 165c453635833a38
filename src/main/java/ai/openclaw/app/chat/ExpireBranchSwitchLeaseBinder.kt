/*
 * Binds a gateway id, scope and cutoff time to a prepared statement, then runs it for one step.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteStatement

internal class ExpireBranchSwitchLeaseBinder(
  private val gatewayId: String,
  private val scope: ChatOutboxScope,
  private val cutoff: Long,
) {
  fun invoke(statement: SQLiteStatement): Boolean {
    statement.bindScope(gatewayId, scope)
    // The cutoff goes to parameter 4, after the scope values.
    statement.bindLong(4, cutoff)
    return statement.step()
  }
}
