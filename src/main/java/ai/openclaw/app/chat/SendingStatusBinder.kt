/*
 * Binds the database value of the Sending status as parameter 1, then runs the statement for one
 * step.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteStatement

internal class SendingStatusBinder {
  fun invoke(statement: SQLiteStatement): Boolean {
    statement.bindText(1, ChatOutboxStatus.Sending.dbValue)
    return statement.step()
  }
}
