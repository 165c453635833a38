/*
 * Implements the control DAO on Room: three insert adapters hold the SQL for metadata and
 * gateway-removal rows, and each suspend method runs its work through performSuspending on the
 * shared database. Writes use a non-read-only connection inside a transaction, while the two
 * queries run read-only outside one. Gateway removals can be written two ways: one replaces a
 * conflicting row, the other leaves the stored row as it was.
 */
package ai.openclaw.app.chat

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = arrayOf("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"))
class ClientStateControlDao_Impl(__db: RoomDatabase) : ClientStateControlDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfClientStateMetadataEntity: EntityInsertAdapter<ClientStateMetadataEntity>

  private val __insertAdapterOfGatewayRemovalEntity: EntityInsertAdapter<GatewayRemovalEntity>

  /**
   * Same table and bindings as the adapter above but with INSERT OR IGNORE, so a row that
   * conflicts with a stored one is dropped and the stored phase stays.
   */
  private val __insertAdapterOfGatewayRemovalEntity_1: EntityInsertAdapter<GatewayRemovalEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfClientStateMetadataEntity = object : EntityInsertAdapter<ClientStateMetadataEntity>() {
      // Values are bound by 1-based position, so the bind order must match the column list key,
      // value.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `client_state_metadata` (`key`,`value`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ClientStateMetadataEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.value)
      }
    }
    this.__insertAdapterOfGatewayRemovalEntity = object : EntityInsertAdapter<GatewayRemovalEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `gateway_removals` (`gatewayId`,`phase`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GatewayRemovalEntity) {
        statement.bindText(1, entity.gatewayId)
        statement.bindText(2, entity.phase)
      }
    }
    this.__insertAdapterOfGatewayRemovalEntity_1 = object : EntityInsertAdapter<GatewayRemovalEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `gateway_removals` (`gatewayId`,`phase`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GatewayRemovalEntity) {
        statement.bindText(1, entity.gatewayId)
        statement.bindText(2, entity.phase)
      }
    }
  }

  /**
   * Runs with isReadOnly false and inTransaction true, so the replace commits as one write.
   */
  public override suspend fun upsertMetadata(row: ClientStateMetadataEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfClientStateMetadataEntity.insert(_connection, row)
  }

  public override suspend fun upsertGatewayRemoval(row: GatewayRemovalEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGatewayRemovalEntity.insert(_connection, row)
  }

  /**
   * Use this when a row may already exist and must not be overwritten; upsertGatewayRemoval is the
   * overwriting variant.
   */
  public override suspend fun insertGatewayRemovalIfAbsent(row: GatewayRemovalEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGatewayRemovalEntity_1.insert(_connection, row)
  }

  /**
   * Returns null both when no row has the key and when the stored value is NULL, so callers cannot
   * tell these two cases apart.
   */
  public override suspend fun metadataValue(key: String): String? {
    val _sql: String = "SELECT value FROM client_state_metadata WHERE `key` = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _result: String?
        if (_stmt.step()) {
          _result = if (_stmt.isNull(0)) null else _stmt.getText(0)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even if binding or stepping throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun gatewayRemovals(): List<GatewayRemovalEntity> {
    // Ordering by gatewayId gives callers a stable order across calls.
    val _sql: String = "SELECT * FROM gateway_removals ORDER BY gatewayId ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions are looked up by name because SELECT * does not fix column order; a missing
        // column throws.
        val _columnIndexOfGatewayId: Int = getColumnIndexOrThrow(_stmt, "gatewayId")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _result: MutableList<GatewayRemovalEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GatewayRemovalEntity
          val _tmpGatewayId: String
          // Both columns are read without isNull checks, matching the non-null String fields of
          // the entity.
          _tmpGatewayId = _stmt.getText(_columnIndexOfGatewayId)
          val _tmpPhase: String
          _tmpPhase = _stmt.getText(_columnIndexOfPhase)
          _item = GatewayRemovalEntity(_tmpGatewayId,_tmpPhase)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matching on phase as well means that if row (g, A) was replaced by (g, B), a later call with
   * (g, A) deletes nothing.
   */
  public override suspend fun deleteGatewayRemovalInPhase(gatewayId: String, phase: String) {
    val _sql: String = "DELETE FROM gateway_removals WHERE gatewayId = ? AND phase = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, gatewayId)
        _argIndex = 2
        _stmt.bindText(_argIndex, phase)
        // One step runs the DELETE; the number of rows removed is not returned.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
