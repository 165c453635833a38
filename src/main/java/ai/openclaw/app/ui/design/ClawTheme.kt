package ai.openclaw.app.ui.design

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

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

/** Provides the light or dark ClawColors, following the system setting, to [content]. */
@Composable
fun ClawTheme(content: @Composable () -> Unit) {
  val colors = if (isSystemInDarkTheme()) darkClawColors else lightClawColors
  CompositionLocalProvider(LocalClawColors provides colors, content = content)
}
