/*
 * Runs the supplied SQL with gatewayId bound at position 1 and returns the first column of the
 * first row as a nullable Long.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("LocalVariableName", "RedundantVisibilityModifier")
internal class MaxCreatedAtQuery(
  private val sql: String,
  private val gatewayId: String,
) {
  public suspend operator fun invoke(_connection: SQLiteConnection): Long? {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, gatewayId)
      val _result: Long?
      if (_stmt.step()) {
        val _tmp: Long?
        if (_stmt.isNull(0)) {
          _tmp = null
        } else {
          _tmp = _stmt.getLong(0)
        }
        _result = _tmp
      } else {
        _result = null
      }
      return _result
    } finally {
      _stmt.close()
    }
  }
}
