package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection

internal suspend fun deleteAdmissionReceiptsForGateway(
  connection: SQLiteConnection,
  sql: String,
  gatewayId: String,
) {
  val stmt = connection.prepare(sql)
  try {
    val argIndex = 1
    stmt.bindText(argIndex, gatewayId)
    // One step runs the delete; the number of removed rows is not reported.
    stmt.step()
  } finally {
    stmt.close()
  }
}
