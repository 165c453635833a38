/*
 * Builds the app's colour roles from a theme family, a dark flag and an optional accent, then maps
 * those roles onto Material's colour scheme. clawColorsFor picks either the Claw palette or a Web
 * palette converted from ARGB longs, and applies the accent last. clawColorScheme then reads only
 * the chosen roles.
 */
package ai.openclaw.app.ui.design

import ai.openclaw.app.AppearanceThemeFamily
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** The palettes of the gateway's web interface, offered as the "Web" theme family. */
internal val webThemePalettes =
  WebThemePalettes(
    dark =
      WebThemePalette(
        canvas = 0xFF0F1115, surface = 0xFF161920, raised = 0xFF1C2029, pressed = 0xFF262B36, accent = 0xFF5B8DEF,
        border = 0xFF2A303C, borderStrong = 0xFF3A4252, text = 0xFFE8EBF1, muted = 0xFFA3AAB8, primary = 0xFF5B8DEF,
        primaryText = 0xFF0F1115, secondary = 0xFF7F8898,
      ),
    light =
      WebThemePalette(
        canvas = 0xFFF6F7F9, surface = 0xFFFFFFFF, raised = 0xFFFFFFFF, pressed = 0xFFE9ECF1, accent = 0xFF2F6FEB,
        border = 0xFFDDE1E8, borderStrong = 0xFFC3C9D4, text = 0xFF161A22, muted = 0xFF5A6272, primary = 0xFF2F6FEB,
        primaryText = 0xFFFFFFFF, secondary = 0xFF7A8292,
      ),
  )

/**
 * The web palette has no warning colour, so the caller passes one in. Its secondary becomes
 * textSubtle and muted becomes textMuted.
 */
internal fun WebThemePalette.toClawColors(warning: Color): ClawColors =
  ClawColors(
    canvas = Color(canvas),
    surfaceRaised = Color(raised),
    surfacePressed = Color(pressed),
    border = Color(border),
    text = Color(text),
    textMuted = Color(muted),
    textSubtle = Color(secondary),
    warning = warning,
    accent = Color(accent),
  )

internal fun clawColorsFor(family: AppearanceThemeFamily, dark: Boolean, accentArgb: Long?): ClawColors {
  val base = if (dark) darkClawColors else lightClawColors
  val colors =
    when (family) {
      AppearanceThemeFamily.Claw -> base
      // The Web family borrows the Claw palette's warning for the same dark or light mode.
      AppearanceThemeFamily.Web -> (if (dark) webThemePalettes.dark else webThemePalettes.light).toClawColors(base.warning)
    }
  // A chosen accent, such as 0xFF00AA00, replaces the accent in either family. With null, Claw
  // keeps ClawColors' default accent and Web keeps its palette accent.
  return accentArgb?.let { colors.copy(accent = Color(it)) } ?: colors
}

/** Material's colour scheme over [colors]: controls in the accent, on the palette's canvas, surfaces and text. */
internal fun clawColorScheme(colors: ClawColors, dark: Boolean): ColorScheme {
  // Black or white, whichever contrasts more with the accent (WCAG contrast ratios).
  val accentLuminance = colors.accent.luminance()
  // The left side is the accent's contrast with black, the right its contrast with white.
  // Luminance 0.5 gives 11 against about 1.9, so black; 0.1 gives 3 against 7, so white. The
  // switch falls near luminance 0.18.
  val onAccent = if ((accentLuminance + 0.05f) / 0.05f > 1.05f / (accentLuminance + 0.05f)) Color.Black else Color.White
  // Starting from Material's default scheme means every role not set here keeps Material's value.
  // The accent serves as both primary and secondary.
  return (if (dark) darkColorScheme() else lightColorScheme()).copy(
    primary = colors.accent,
    onPrimary = onAccent,
    secondary = colors.accent,
    onSecondary = onAccent,
    background = colors.canvas,
    onBackground = colors.text,
    surface = colors.canvas,
    onSurface = colors.text,
    surfaceVariant = colors.surfaceRaised,
    onSurfaceVariant = colors.textMuted,
    surfaceContainerLowest = colors.canvas,
    surfaceContainerLow = colors.surfaceRaised,
    surfaceContainer = colors.surfaceRaised,
    surfaceContainerHigh = colors.surfacePressed,
    surfaceContainerHighest = colors.surfacePressed,
    outline = colors.border,
    error = colors.warning,
  )
}
