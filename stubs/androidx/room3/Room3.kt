// Stand-in for androidx.room3, which is not served: each member the app calls is handed on to the
// served androidx.room 2.7 runtime. Where room3 takes a suspending block and Room 2.7 a plain one,
// the block runs to its end on the calling thread (the app's blocks only touch the connection).
package androidx.room3

import androidx.room.Transactor
import androidx.room.immediateTransaction
import androidx.room.useWriterConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.runBlocking
import androidx.room.execSQL as roomExecSQL
import androidx.room.useReaderConnection as roomUseReaderConnection

typealias Database = androidx.room.Database
typealias Dao = androidx.room.Dao
typealias Entity = androidx.room.Entity
typealias PrimaryKey = androidx.room.PrimaryKey
typealias Index = androidx.room.Index
typealias ColumnInfo = androidx.room.ColumnInfo
typealias Insert = androidx.room.Insert
typealias Query = androidx.room.Query
typealias Upsert = androidx.room.Upsert
typealias OnConflictStrategy = androidx.room.OnConflictStrategy
typealias Room = androidx.room.Room
typealias RoomDatabase = androidx.room.RoomDatabase
typealias PooledConnection = androidx.room.PooledConnection
typealias TransactionScope<T> = androidx.room.TransactionScope<T>
typealias EntityInsertAdapter<T> = androidx.room.EntityInsertAdapter<T>

suspend fun <R> RoomDatabase.useReaderConnection(block: suspend (Transactor) -> R): R =
  roomUseReaderConnection(block)

/** Runs [block] in an immediate (write) transaction on the writer connection. */
suspend fun <R> RoomDatabase.withWriteTransaction(block: suspend TransactionScope<R>.() -> R): R =
  useWriterConnection { transactor -> transactor.immediateTransaction(block) }

suspend fun PooledConnection.executeSQL(sql: String) = roomExecSQL(sql)

/** room3's form of usePrepared that also takes a suspending block. */
suspend fun <R> PooledConnection.usePrepared(sql: String, block: suspend (SQLiteStatement) -> R): R =
  usePrepared(sql) { statement: SQLiteStatement -> runBlocking { block(statement) } }
