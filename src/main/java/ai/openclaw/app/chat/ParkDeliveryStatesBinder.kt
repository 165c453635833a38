package ai.openclaw.app.chat

import androidx.sqlite.SQLiteStatement

internal class ParkDeliveryStatesBinder(
  private val gatewayId: String,
  private val scope: ChatOutboxScope,
  private val retainedEpoch: Int?,
) : suspend (SQLiteStatement) -> Boolean {
  override suspend fun invoke(statement: SQLiteStatement): Boolean {
    // The statement takes the scope twice: once at the default position and again from index 4.
    statement.bindScope(gatewayId, scope)
    statement.bindScope(gatewayId, scope, 4)
    // Without a retained epoch, index 7 is left unbound, so SQLite reads it as NULL.
    if (retainedEpoch != null) statement.bindInt(7, retainedEpoch)
    return statement.step()
  }
}
