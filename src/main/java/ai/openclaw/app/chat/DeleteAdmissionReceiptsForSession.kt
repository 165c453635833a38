/*
 * Executes the given statement once with three text parameters bound; no row count is returned.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection

suspend fun deleteAdmissionReceiptsForSession(
  connection: SQLiteConnection,
  sql: String,
  gatewayId: String,
  sessionKey: String,
  ownerAgentId: String,
) {
  val stmt = connection.prepare(sql)
  try {
    // Parameters are bound in a fixed order: 1 gatewayId, 2 sessionKey, 3 ownerAgentId, so the SQL
    // placeholders must follow the same order.
    stmt.bindText(1, gatewayId)
    stmt.bindText(2, sessionKey)
    stmt.bindText(3, ownerAgentId)
    stmt.step()
  } finally {
    stmt.close()
  }
}
