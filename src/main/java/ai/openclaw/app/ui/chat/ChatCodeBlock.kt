/*
 * Renders fenced code blocks in chat. highlightCode tokenizes the text with a language spec and
 * paints each token span with a palette chosen from the canvas luminance. ChatCodeBlockContent
 * draws that text beside an optional line-number gutter and installs a pointer handler that can
 * toggle the gutter, sharing the horizontal scroll offset, the gutter visibility and a selection
 * flag with the gesture through state holders. ChatCodeBlock wraps the content in a height-capped
 * LazyColumn only when a chat reader is present and the code is long, and scrolls it to its end
 * while the reader follows.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.ui.design.ClawTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.first

/**
 * Palette for light canvases, chosen when the canvas luminance is 0.5 or more.
 */
private val lightTokenColors = CodeTokenColors(
  keyword = Color(0xFF7C3AED),
  string = Color(0xFF15803D),
  comment = Color(0xFF6B7280),
  number = Color(0xFFC2410C),
)

private val darkTokenColors = CodeTokenColors(
  keyword = Color(0xFFC4B5FD),
  string = Color(0xFF86EFAC),
  comment = Color(0xFF9CA3AF),
  number = Color(0xFFFDBA74),
)

/**
 * The when is exhaustive, so a new CodeTokenKind needs a new branch here before it compiles.
 */
internal fun CodeTokenColors.colorOf(kind: CodeTokenKind): Color =
  when (kind) {
    CodeTokenKind.KEYWORD -> keyword
    CodeTokenKind.STRING -> string
    CodeTokenKind.COMMENT -> comment
    CodeTokenKind.NUMBER -> number
  }

/** [code] with its tokens under [language]'s spec painted in [colors]; unknown languages stay plain. */
internal fun highlightCode(code: String, language: String?, colors: CodeTokenColors): AnnotatedString {
  // Without a spec the text comes back with no styles at all.
  val spec = codeLanguageSpec(language) ?: return AnnotatedString(code)
  return buildAnnotatedString {
    append(code)
    // The text is appended once, and each token only adds a color span by offset, so token offsets
    // must index into code itself.
    tokenizeCode(code, spec).forEach { addStyle(SpanStyle(color = colors.colorOf(it.kind)), it.start, it.end) }
  }
}

/**
 * A fenced code block: monospace, highlighted by [language], scrolling sideways, with a line-number
 * gutter that a horizontal swipe hides or shows again. In a chat timeline, a block of more than
 * [CODE_BLOCK_MAX_LINES] lines scrolls in a window of its own, which the timeline's reader follows.
 */
@Composable
fun ChatCodeBlock(code: String, language: String?) {
  val reader = LocalChatReaderAction.current
  // Counts newlines: 12 newlines (13 lines) take the window path, while 11 newlines render inline.
  // Without a reader, every block renders inline regardless of length.
  if (reader == null || code.count { it == '\n' } < CODE_BLOCK_MAX_LINES) return ChatCodeBlockContent(code, language)
  // Dragging the block pauses the reader; while the reader follows, the block shows its end.
  val blockState = rememberLazyListState()
  val requester = remember { BringIntoViewRequester() }
  // Keyed on the list state and the reader, so a different reader restarts the interaction
  // collection.
  LaunchedEffect(blockState, reader) { blockState.collectChatCodeBlockInteractions(reader) }
  LaunchedEffect(code, reader) {
    // Waits until the LazyColumn has laid out its items, since scrolling earlier has nothing to
    // scroll to.
    snapshotFlow { blockState.layoutInfo.totalItemsCount }.first { it > 0 }
    // Runs again only when the code or the reader changes, such as when streamed code grows, so a
    // following reader keeps seeing the newest lines.
    if (reader.following) blockState.scrollChatCodeBlockToEnd(requester, reader)
  }
  // The height cap bounds the window; content that renders shorter keeps its own height.
  LazyColumn(state = blockState, modifier = Modifier.fillMaxWidth().heightIn(max = CODE_BLOCK_WINDOW_HEIGHT).bringIntoViewRequester(requester)) {
    item { ChatCodeBlockContent(code, language) }
    // The terminal item: scrolling to it shows the block's last lines.
    item { Spacer(Modifier.fillMaxWidth()) }
  }
}

/** Lines past which a timeline's code block scrolls in its own window. */
private const val CODE_BLOCK_MAX_LINES = 12
private val CODE_BLOCK_WINDOW_HEIGHT = 240.dp

@Composable
private fun ChatCodeBlockContent(code: String, language: String?) {
  // Luminance under 0.5 counts as a dark canvas; for example, a black canvas (0.0) gets
  // darkTokenColors.
  val colors = if (ClawTheme.colors.canvas.luminance() < 0.5f) darkTokenColors else lightTokenColors
  val highlighted = remember(code, language, colors) { highlightCode(code, language, colors) }
  // One more than the newline count: "a\nb" gives 2, and a trailing newline adds an empty last
  // line.
  val lineCount = remember(code) { code.count { it == '\n' } + 1 }
  // Single-line blocks start without a gutter. The choice is keyed on code, so new code resets it,
  // and it is saved across recreation.
  val showLineNumbers = rememberSaveable(code) { mutableStateOf(lineCount > 1) }
  val horizontalScroll = rememberScrollState()
  val horizontalOffset = remember { mutableFloatStateOf(0f) }
  val selecting = remember { mutableStateOf(false) }
  // The pointer handler is keyed on Unit and never restarts, so it reads gutter visibility through
  // this holder instead of a captured value.
  val currentShowLineNumbers = rememberUpdatedState(showLineNumbers.value)
  // Mirrors the scroll position into a float state that the gesture handler can read.
  LaunchedEffect(horizontalScroll) { snapshotFlow { horizontalScroll.value }.collect { horizontalOffset.floatValue = it.toFloat() } }
  val style = ClawTheme.type.body.copy(fontFamily = FontFamily.Monospace, fontSize = 13.sp, lineHeight = 18.sp)
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .background(ClawTheme.colors.surfaceRaised, RoundedCornerShape(8.dp))
      .pointerInput(Unit) {
        // Each gesture runs swipeLineNumberGutter with the current offset, visibility and
        // selection flag, and the new visibility comes back through the callback.
        awaitEachGesture { swipeLineNumberGutter(horizontalOffset, currentShowLineNumbers, selecting) { showLineNumbers.value = it } }
      }
      .padding(8.dp),
  ) {
    if (showLineNumbers.value) {
      // Uses the same style as the code, so each number sits on the same row as its line.
      Text(
        (1..lineCount).joinToString("\n"),
        style = style,
        color = ClawTheme.colors.textSubtle,
        textAlign = TextAlign.End,
        modifier = Modifier.padding(end = 8.dp),
      )
    }
    // softWrap is off, so each code line stays on one row; this keeps gutter numbers aligned and
    // lets long lines scroll sideways.
    Text(highlighted, style = style, color = ClawTheme.colors.text, softWrap = false, modifier = Modifier.horizontalScroll(horizontalScroll))
  }
}
