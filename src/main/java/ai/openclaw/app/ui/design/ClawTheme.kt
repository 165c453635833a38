package ai.openclaw.app.ui.design

import androidx.compose.runtime.Composable

object ClawTheme {
  /**
   * Only colors read a CompositionLocal, so they need composition; type, spacing and radii are
   * fixed.
   */
  val colors: ClawColors
    @Composable get() = LocalClawColors.current
  val type: ClawTypography = clawTypography(clawFontFamily)
  val spacing = ClawSpacing()
  val radii = ClawRadii()
}
