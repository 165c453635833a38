/*
 * Runs the supplied SQL with id bound as text at position 1 and turns the first column of the
 * first row into a Boolean, closing the statement on every path.
 */
package ai.openclaw.app.chat

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("LocalVariableName", "RedundantVisibilityModifier")
internal class HasAdmissionReceiptQuery(
  private val sql: String,
  private val id: String,
) {
  public suspend operator fun invoke(_connection: SQLiteConnection): Boolean {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      val _result: Boolean
      // No row gives false; otherwise a nonzero first column, such as 3, gives true and 0 gives
      // false.
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp != 0
      } else {
        _result = false
      }
      return _result
    } finally {
      _stmt.close()
    }
  }
}
