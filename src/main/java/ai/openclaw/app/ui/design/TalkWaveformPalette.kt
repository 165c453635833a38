/*
 * Pairs an active and an inactive colour list; the standard preset uses reds and an orange when
 * active and three greys when inactive.
 */
package ai.openclaw.app.ui.design

import androidx.compose.ui.graphics.Color

data class TalkWaveformPalette(
  val active: List<Color>,
  val inactive: List<Color>,
) {
  companion object {
    val standard =
      TalkWaveformPalette(
        active = listOf(Color(0xFFC63E38), Color(0xFFF2734D), Color(0xFF73141F)),
        inactive = listOf(Color(0xFF9E9E9E), Color(0xFFB8B8B8), Color(0xFFD1D1D1)),
      )
  }
}
