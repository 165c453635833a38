// Stand-in for androidx.room3.util, which is not served: forwards to androidx.room.util of the
// served androidx.room 2.7 runtime.
package androidx.room3.util

import androidx.room.RoomDatabase
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.runBlocking

fun getColumnIndexOrThrow(statement: SQLiteStatement, name: String): Int =
  androidx.room.util.getColumnIndexOrThrow(statement, name)

fun getTotalChangedRows(connection: SQLiteConnection): Int =
  androidx.room.util.getTotalChangedRows(connection)

fun dropFtsSyncTriggers(connection: SQLiteConnection) = androidx.room.util.dropFtsSyncTriggers(connection)

/** room3's performSuspending, whose block may be a suspending function. */
suspend fun <R> performSuspending(
  db: RoomDatabase,
  isReadOnly: Boolean,
  inTransaction: Boolean,
  block: suspend (SQLiteConnection) -> R,
): R = androidx.room.util.performSuspending(db, isReadOnly, inTransaction) { connection ->
  runBlocking { block(connection) }
}
