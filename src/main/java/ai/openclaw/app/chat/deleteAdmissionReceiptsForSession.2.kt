package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection

internal suspend fun deleteAdmissionReceiptsForSession(
  connection: SQLiteConnection,
  sql: String,
  gatewayId: String,
  sessionKey: String,
  ownerAgentId: String,
) {
  val stmt = connection.prepare(sql)
  try {
    // The sql must place its three parameters in this order: gateway, session key, owner agent id.
    var argIndex = 1
    stmt.bindText(argIndex, gatewayId)
    argIndex += 1
    stmt.bindText(argIndex, sessionKey)
    argIndex += 1
    stmt.bindText(argIndex, ownerAgentId)
    stmt.step()
  } finally {
    stmt.close()
  }
}
