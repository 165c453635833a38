/*
 * Bundles eight named text styles; ClawTheme.type builds its instance through clawTypography with
 * clawFontFamily.
 */
package ai.openclaw.app.ui.design

import androidx.compose.ui.text.TextStyle

data class ClawTypography(
  val display: TextStyle,
  val title: TextStyle,
  val section: TextStyle,
  val body: TextStyle,
  val label: TextStyle,
  val caption: TextStyle,
  val captionSmall: TextStyle,
  val mono: TextStyle,
)
