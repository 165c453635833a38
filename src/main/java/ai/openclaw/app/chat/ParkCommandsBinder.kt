/*
 * Binds the Failed status and an error text ending in the branch-park marker and a random UUID, so
 * the text differs on each run, then steps the statement once.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteStatement

import java.util.UUID

internal class ParkCommandsBinder(
  private val lastError: String,
  private val gatewayId: String,
  private val scope: ChatOutboxScope,
  private val retainedEpoch: Int?,
) : suspend (SQLiteStatement) -> Boolean {
  override suspend fun invoke(statement: SQLiteStatement): Boolean {
    statement.bindText(1, ChatOutboxStatus.Failed.dbValue)
    statement.bindText(2, "$lastError$BRANCH_PARK_MARKER${UUID.randomUUID()}")
    statement.bindScope(gatewayId, scope, 3)
    // A null retainedEpoch leaves index 6 unbound.
    if (retainedEpoch != null) statement.bindInt(6, retainedEpoch)
    return statement.step()
  }
}
