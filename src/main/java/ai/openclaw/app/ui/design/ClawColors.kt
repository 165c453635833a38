package ai.openclaw.app.ui.design

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The colour roles the screens read through ClawTheme.colors. */
@Immutable
data class ClawColors(
  val canvas: Color,
  val surfaceRaised: Color,
  val surfacePressed: Color,
  val border: Color,
  val text: Color,
  val textMuted: Color,
  val textSubtle: Color,
  val warning: Color,
  /** Selected controls and highlights; the appearance accent when one is chosen. */
  val accent: Color = Color(0xFFD9503F),
)

internal val lightClawColors =
  ClawColors(
    canvas = Color(0xFFFAF8F6),
    surfaceRaised = Color(0xFFFFFFFF),
    surfacePressed = Color(0xFFEFEAE6),
    border = Color(0xFFE3DEDA),
    text = Color(0xFF1D1B1A),
    textMuted = Color(0xFF5F5A57),
    textSubtle = Color(0xFF8D8783),
    warning = Color(0xFFB86E00),
  )

internal val darkClawColors =
  ClawColors(
    canvas = Color(0xFF141212),
    surfaceRaised = Color(0xFF1F1C1B),
    surfacePressed = Color(0xFF2B2725),
    border = Color(0xFF3A3532),
    text = Color(0xFFF3EFEC),
    textMuted = Color(0xFFB3ACA7),
    textSubtle = Color(0xFF857E79),
    warning = Color(0xFFF0A030),
  )

/** Set by the ClawTheme provider; outside one it holds the light palette. */
val LocalClawColors = staticCompositionLocalOf { lightClawColors }
