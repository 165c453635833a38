/*
 * Executes the given statement once with gatewayId bound as parameter 1; the number of affected
 * rows is not reported.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection

suspend fun deleteAdmissionReceiptsForGateway(
  connection: SQLiteConnection,
  sql: String,
  gatewayId: String,
) {
  val stmt = connection.prepare(sql)
  try {
    stmt.bindText(1, gatewayId)
    stmt.step()
  } finally {
    // Closing in finally releases the statement even when bind or step throws.
    stmt.close()
  }
}
