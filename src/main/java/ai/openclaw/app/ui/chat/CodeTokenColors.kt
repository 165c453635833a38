package ai.openclaw.app.ui.chat

import androidx.compose.ui.graphics.Color

/**
 * Per-kind colors used to paint highlighted code tokens. The caller supplies concrete
 * [Color] values, one for each [CodeTokenKind].
 */
internal data class CodeTokenColors(
  val keyword: Color,
  val string: Color,
  val comment: Color,
  val number: Color,
)
