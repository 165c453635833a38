/*
 * Binds the next epoch at index 1 and the gateway scope from index 2, then steps the statement
 * once and returns its result.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteStatement

internal class PromoteQueuedCommandsBinder(
  private val nextEpoch: Int,
  private val gatewayId: String,
  private val scope: ChatOutboxScope,
) : suspend (SQLiteStatement) -> Boolean {
  override suspend fun invoke(statement: SQLiteStatement): Boolean {
    statement.bindInt(1, nextEpoch)
    statement.bindScope(gatewayId, scope, 2)
    return statement.step()
  }
}
