/*
 * Describes math and Mermaid blocks as render requests, turns each into a JSON payload, has a
 * renderer draw it to a bitmap and shows the result. A request flows through
 * rememberChatRichBlockRender, which asks the renderer from LocalChatRichBlockRenderer (by default
 * ChatRichBlockEngine) and holds Loading, Success or Failure as Compose state. Requests are data
 * classes used as remember and effect keys, so an equal request keeps its result instead of
 * rendering again.
 */
package ai.openclaw.app.ui.chat

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import java.util.UUID
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

enum class ChatRichBlockKind { Math, Mermaid }

/** A block the rich-block renderer draws to a bitmap from its JSON [payload]. */
interface ChatRichBlockRequest {
  val source: String
  val widthPx: Int
  val density: Float
  val kind: ChatRichBlockKind

  fun payload(id: String): JSONObject
}

data class ChatMermaidTheme(val dark: Boolean, val textColor: Int) {
  /**
   * The colour's alpha is masked off and the RGB written as six hex digits: 0xFF336699 becomes
   * "#336699".
   */
  fun payload(): JSONObject =
    JSONObject().put("name", if (dark) "dark" else "default").put("textColor", String.format("#%06X", textColor and 0xFFFFFF))
}

data class ChatMathRenderRequest(
  override val source: String,
  override val widthPx: Int,
  override val density: Float,
  val textColor: Int,
  val fontSizePx: Float,
) : ChatRichBlockRequest {
  override val kind: ChatRichBlockKind
    get() = ChatRichBlockKind.Math

  /**
   * Device pixels become CSS pixels by dividing by density: a 1080 px width at density 2.625 gives
   * about 411.4, and a 42 px font gives 16.
   */
  override fun payload(id: String): JSONObject =
    JSONObject()
      .put("id", id)
      .put("source", source)
      .put("widthCssPx", widthPx / density)
      .put("fontSizeCssPx", fontSizePx / density)
      .put("textColor", String.format("#%06X", textColor and 0xFFFFFF))

  companion object {
    // Trims the LaTeX and maps densityScale to density; the trim keeps sources that differ only in
    // surrounding whitespace equal as keys.
    fun create(latex: String, availableWidthPx: Int, textColor: Int, fontSizePx: Float, densityScale: Float): ChatMathRenderRequest =
      ChatMathRenderRequest(latex.trim(), availableWidthPx, densityScale, textColor, fontSizePx)
  }
}

class ChatRichBlockRendering(val bitmap: Bitmap)

sealed interface ChatRichBlockResult {
  data object Loading : ChatRichBlockResult

  /**
   * A null value means the renderer answered without a bitmap; the Mermaid block treats it like
   * Loading and keeps showing code.
   */
  data class Success(val value: ChatRichBlockRendering?) : ChatRichBlockResult

  data class Failure(val message: String?) : ChatRichBlockResult
}

/** Draws a rich block's payload to a bitmap; null when it cannot. */
fun interface ChatRichBlockRenderer {
  /**
   * It may also throw; rememberChatRichBlockRender turns any exception but cancellation into
   * Failure.
   */
  suspend fun render(kind: ChatRichBlockKind, payload: JSONObject): Bitmap?
}

val LocalChatRichBlockRenderer: ProvidableCompositionLocal<ChatRichBlockRenderer> =
  staticCompositionLocalOf { ChatRichBlockRenderer { kind, payload -> ChatRichBlockEngine.render(kind, payload) } }

/** Renders [request] once per request; Loading until the renderer answers. */
@Composable
fun rememberChatRichBlockRender(request: ChatRichBlockRequest): ChatRichBlockResult {
  val renderer = LocalChatRichBlockRenderer.current
  // A new request resets the state to Loading; a new renderer with the same request re-runs the
  // effect but keeps the old result on screen until the new one lands.
  val state = remember(request) { mutableStateOf<ChatRichBlockResult>(ChatRichBlockResult.Loading) }
  LaunchedEffect(request, renderer) {
    state.value =
      try {
        // Each attempt gets a fresh random id in its payload.
        ChatRichBlockResult.Success(renderer.render(request.kind, request.payload(UUID.randomUUID().toString()))?.let(::ChatRichBlockRendering))
      } catch (err: CancellationException) {
        // Cancellation is rethrown so a key change or leaving composition stops the render instead
        // of storing a Failure.
        throw err
      } catch (err: Exception) {
        ChatRichBlockResult.Failure(err.message)
      }
  }
  return state.value
}

/** A Mermaid diagram drawn by the renderer; its source shows as code until (or unless) it renders. */
@Composable
fun ChatMermaidBlock(source: String, textColor: Color) {
  val density = LocalDensity.current
  BoxWithConstraints(Modifier.fillMaxWidth()) {
    // The width comes from the box's constraints; a change in width, source, colour or density
    // builds a new request and so a new render.
    val widthPx = with(density) { maxWidth.roundToPx() }
    val request = remember(source, widthPx, textColor, density.density) {
      // Light text (luminance above 0.5) picks the dark diagram theme, so diagrams match a dark
      // background.
      ChatMermaidRequest(source.trim(), widthPx, density.density, ChatMermaidTheme(dark = textColor.luminance() > 0.5f, textColor = textColor.toArgb()))
    }
    val bitmap = (rememberChatRichBlockRender(request) as? ChatRichBlockResult.Success)?.value?.bitmap
    // Loading, Failure and a null bitmap all fall back to the source as a code block.
    if (bitmap == null) {
      ChatCodeBlock(code = source, language = "mermaid")
    } else {
      Box(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
        // The image is sized at the bitmap's own pixels converted to dp, so it draws one bitmap
        // pixel per device pixel; a wider diagram scrolls sideways.
        Image(
          bitmap = bitmap.asImageBitmap(),
          contentDescription = source,
          modifier = Modifier.width(with(density) { bitmap.width.toDp() }).height(with(density) { bitmap.height.toDp() }),
        )
      }
    }
  }
}
