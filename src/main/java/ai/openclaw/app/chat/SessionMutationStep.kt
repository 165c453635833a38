/*
 * Binds nowMs at index 1, passes the gateway and scope to bindScope at index 2, then steps once.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteStatement

internal fun sessionMutationStep(
    nowMs: Long,
    gateway: String,
    normalized: ChatOutboxScope,
): suspend (SQLiteStatement) -> Boolean = { statement ->
    statement.bindLong(1, nowMs)
    bindScope(statement, gateway, normalized, 2)
    statement.step()
}
