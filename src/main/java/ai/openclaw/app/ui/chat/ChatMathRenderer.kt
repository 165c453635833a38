/*
 * Renders a LaTeX string as a bitmap that fits the width of the row. The bitmap is built from a
 * render request keyed on the text, width, color, font size and density. While no successful
 * bitmap is available, the raw LaTeX is shown as a code block instead.
 */
package ai.openclaw.app.ui.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.sp

private const val MATH_WIDTH_BUCKET_PX = 64

@Composable
fun ChatMathBlock(latex: String, textColor: Color) {
  val density = LocalDensity.current
  BoxWithConstraints(Modifier.fillMaxWidth()) {
    // The width is measured inside BoxWithConstraints so the request follows the row's actual
    // width. For example, a maxWidth of 300.dp at density 2.0 gives 600 px.
    val availableWidthPx = with(density) { maxWidth.roundToPx() }
    val fontSizePx = with(density) { 16.sp.toPx() }
    val densityScale = density.density
    // The keys cover every input to create, so a change in any of them builds a new request.
    // Otherwise the same request object is reused across recompositions.
    val request =
      remember(latex, availableWidthPx, textColor, fontSizePx, densityScale) {
        ChatMathRenderRequest.create(
          latex = latex,
          availableWidthPx = availableWidthPx,
          textColor = textColor.toArgb(),
          fontSizePx = fontSizePx,
          densityScale = densityScale,
        )
      }
    val renderState = rememberChatRichBlockRender(request)
    // Anything other than a rendered bitmap falls back to showing the raw LaTeX source.
    val bitmap = (renderState as? ChatRichBlockResult.Success)?.value?.bitmap
    if (bitmap == null) {
      ChatCodeBlock(code = latex, language = null)
    } else {
      // Horizontal scrolling lets a bitmap wider than the row be panned rather than squeezed.
      val horizontalScroll = rememberScrollState()
      val scrollAnchor = rememberChatReaderAnchor(request)
      Box(
        modifier = Modifier.fillMaxWidth().horizontalScroll(horizontalScroll),
        contentAlignment = Alignment.TopStart,
      ) {
        // The bitmap's pixel size is converted back to dp with the same density, so it is drawn at
        // one image pixel per screen pixel. For example, 600 px at density 2.0 becomes 300.dp.
        Image(
          bitmap = bitmap.asImageBitmap(),
          contentDescription = latex,
          modifier =
            Modifier
              .width(with(density) { bitmap.width.toDp() })
              .height(with(density) { bitmap.height.toDp() })
              .then(scrollAnchor?.modifier ?: Modifier),
        )
      }
    }
  }
}
