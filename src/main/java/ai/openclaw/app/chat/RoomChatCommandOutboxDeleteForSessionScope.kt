/*
 * Binds gateway, session key and owner through bindScope, then steps once and returns that result.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteStatement

internal fun bindDeleteForSessionScope(
  statement: SQLiteStatement,
  gateway: String,
  key: String,
  owner: String,
): Boolean {
  statement.bindScope(gateway, ChatOutboxScope(key, owner))
  return statement.step()
}
