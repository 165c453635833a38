// Stand-in for androidx.room3.util.TableInfo, which is not served: each piece wraps its twin in
// androidx.room.util.TableInfo of the served androidx.room 2.7 runtime, which reads and compares.
package androidx.room3.util

import androidx.sqlite.SQLiteConnection
import androidx.room.util.TableInfo as RoomTableInfo

class TableInfo private constructor(private val info: RoomTableInfo) {
  constructor(
    name: String,
    columns: Map<String, Column>,
    foreignKeys: Set<ForeignKey>,
    indices: Set<Index>,
  ) : this(
    RoomTableInfo(
      name,
      columns.mapValues { it.value.column },
      foreignKeys.mapTo(mutableSetOf()) { it.foreignKey },
      indices.mapTo(mutableSetOf()) { it.index },
    ),
  )

  class Column(
    name: String,
    type: String,
    notNull: Boolean,
    primaryKeyPosition: Int,
    defaultValue: String?,
    createdFrom: Int,
  ) {
    internal val column = RoomTableInfo.Column(name, type, notNull, primaryKeyPosition, defaultValue, createdFrom)
  }

  class ForeignKey(
    referenceTable: String,
    onDelete: String,
    onUpdate: String,
    columnNames: List<String>,
    referenceColumnNames: List<String>,
  ) {
    internal val foreignKey = RoomTableInfo.ForeignKey(referenceTable, onDelete, onUpdate, columnNames, referenceColumnNames)
  }

  class Index(name: String, unique: Boolean, columns: List<String>, orders: List<String>) {
    internal val index = RoomTableInfo.Index(name, unique, columns, orders)
  }

  override fun equals(other: Any?): Boolean = other is TableInfo && info == other.info

  override fun hashCode(): Int = info.hashCode()

  override fun toString(): String = info.toString()

  companion object {
    const val CREATED_FROM_ENTITY: Int = RoomTableInfo.CREATED_FROM_ENTITY

    fun read(connection: SQLiteConnection, tableName: String): TableInfo =
      TableInfo(RoomTableInfo.read(connection, tableName))
  }
}
