package ai.openclaw.app.ui.design

import ai.openclaw.app.AppearanceThemeFamily
import ai.openclaw.app.AppearanceThemeMode
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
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

/**
 * Provides the ClawColors of the appearance settings to [content]: light or dark by [mode] (the
 * system setting by default), from the palette [family], with the accent [accentArgb] when set.
 * Material's controls take the same colours.
 */
@Composable
fun ClawTheme(
  mode: AppearanceThemeMode = AppearanceThemeMode.System,
  family: AppearanceThemeFamily = AppearanceThemeFamily.Claw,
  accentArgb: Long? = null,
  content: @Composable () -> Unit,
) {
  val dark =
    when (mode) {
      AppearanceThemeMode.System -> isSystemInDarkTheme()
      AppearanceThemeMode.Light -> false
      AppearanceThemeMode.Dark -> true
    }
  val colors = clawColorsFor(family, dark, accentArgb)
  MaterialTheme(colorScheme = clawColorScheme(colors, dark)) {
    CompositionLocalProvider(LocalClawColors provides colors, content = content)
  }
}
