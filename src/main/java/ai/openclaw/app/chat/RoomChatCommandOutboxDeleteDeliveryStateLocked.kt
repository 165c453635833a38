/*
 * Binds the command id to parameter one, then steps once.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteStatement

private fun deleteDeliveryStateLocked(statement: SQLiteStatement, commandId: String): Boolean {
  statement.bindText(1, commandId)
  return statement.step()
}
