/*
 * Binds the gateway to the first parameter, then steps once.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteStatement

internal fun clearGatewayStatement(gateway: String): suspend (SQLiteStatement) -> Boolean = {
    it.bindText(1, gateway)
    it.step()
}
