/*
 * Returns the first row's first integer column, or 0 if there is no row.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteStatement

internal fun changedRowsStep(): suspend (SQLiteStatement) -> Int = {
    if (it.step()) it.getInt(0) else 0
}
