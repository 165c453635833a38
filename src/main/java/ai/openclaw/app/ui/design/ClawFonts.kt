/*
 * Declares the bundled Manrope family in four weights and builds the app's named text styles over
 * a given family. Each style fixes a size, a line height and a weight, in sp.
 */
package ai.openclaw.app.ui.design

import ai.openclaw.app.R
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Manrope in the four weights the app ships. */
val clawFontFamily: FontFamily =
  FontFamily(
    Font(R.font.manrope_400_regular, FontWeight.Normal),
    Font(R.font.manrope_500_medium, FontWeight.Medium),
    Font(R.font.manrope_600_semibold, FontWeight.SemiBold),
    Font(R.font.manrope_700_bold, FontWeight.Bold),
  )

/**
 * Every style uses the given family except mono, which always uses the platform monospace font at
 * normal weight.
 */
fun clawTypography(fontFamily: FontFamily): ClawTypography {
  // Size and line height are whole sp values, so style(15, 21, Normal) is 15sp text on 21sp lines.
  fun style(size: Int, lineHeight: Int, weight: FontWeight) =
    TextStyle(fontFamily = fontFamily, fontSize = size.sp, lineHeight = lineHeight.sp, fontWeight = weight)
  return ClawTypography(
    display = style(30, 36, FontWeight.Bold),
    title = style(22, 28, FontWeight.SemiBold),
    section = style(17, 22, FontWeight.SemiBold),
    body = style(15, 21, FontWeight.Normal),
    label = style(14, 18, FontWeight.Medium),
    caption = style(12, 16, FontWeight.Normal),
    captionSmall = style(11, 14, FontWeight.Normal),
    mono = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp, lineHeight = 18.sp),
  )
}
