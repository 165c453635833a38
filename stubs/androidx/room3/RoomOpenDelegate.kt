// Stand-in for androidx.room3.RoomOpenDelegate, which is not served: room3's open delegate has
// suspending callbacks; asRoomOpenDelegate() hands it to androidx.room 2.7 as its RoomOpenDelegate.
package androidx.room3

import androidx.sqlite.SQLiteConnection
import kotlinx.coroutines.runBlocking

abstract class RoomOpenDelegate(
  val version: Int,
  val identityHash: String,
  val legacyIdentityHash: String,
) {
  abstract suspend fun onCreate(connection: SQLiteConnection)
  abstract suspend fun onPreMigrate(connection: SQLiteConnection)
  abstract suspend fun onValidateSchema(connection: SQLiteConnection): ValidationResult
  abstract suspend fun onPostMigrate(connection: SQLiteConnection)
  abstract suspend fun onOpen(connection: SQLiteConnection)
  abstract suspend fun createAllTables(connection: SQLiteConnection)
  abstract suspend fun dropAllTables(connection: SQLiteConnection)

  class ValidationResult(val isValid: Boolean, val expectedFoundMsg: String?)

  fun asRoomOpenDelegate(): androidx.room.RoomOpenDelegate {
    val delegate = this
    return object : androidx.room.RoomOpenDelegate(version, identityHash, legacyIdentityHash) {
      override fun onCreate(connection: SQLiteConnection) = runBlocking { delegate.onCreate(connection) }
      override fun onPreMigrate(connection: SQLiteConnection) = runBlocking { delegate.onPreMigrate(connection) }
      override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val result = runBlocking { delegate.onValidateSchema(connection) }
        return ValidationResult(result.isValid, result.expectedFoundMsg)
      }
      override fun onPostMigrate(connection: SQLiteConnection) = runBlocking { delegate.onPostMigrate(connection) }
      override fun onOpen(connection: SQLiteConnection) = runBlocking { delegate.onOpen(connection) }
      override fun createAllTables(connection: SQLiteConnection) = runBlocking { delegate.createAllTables(connection) }
      override fun dropAllTables(connection: SQLiteConnection) = runBlocking { delegate.dropAllTables(connection) }
    }
  }
}
