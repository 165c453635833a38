/*
 * Splits text into consecutive index ranges that cover the whole string, each at most 16K chars
 * and, when a limit is given, at most maxLines newline-terminated lines. Chunk ends are moved back
 * to grapheme boundaries.
 */
package ai.openclaw.app.ui.chat

import android.icu.text.BreakIterator
import java.util.Locale
import kotlin.math.min

fun chatTextLayoutRanges(text: String, maxLines: Int = Int.MAX_VALUE): List<IntRange> {
  // Without a positive line limit no chunk could hold any text.
  require(maxLines > 0) { "maxLines must be positive" }
  val boundaries = BreakIterator.getCharacterInstance(Locale.ROOT)
  boundaries.setText(text)
  val ranges = mutableListOf<IntRange>()
  var startIndex = 0
  while (true) {
    // For example, 40,000 chars with no newlines give 0..16383, 16384..32767 and 32768..39999, and
    // an empty string gives one empty range.
    var endIndex = min(CHAT_TEXT_LAYOUT_MAX_CHARS, text.length - startIndex) + startIndex

    if (maxLines != Int.MAX_VALUE) {
      var position = startIndex
      var lineCount = 0
      while (position < endIndex && lineCount < maxLines) {
        val newlineIndex = text.indexOf('\n', position)
        if (position <= newlineIndex && newlineIndex < endIndex) {
          position = newlineIndex + 1
          lineCount += 1
        } else {
          break
        }
      }
      // With maxLines 2, "a\nb\nc" stops just past the second newline, which gives the ranges 0..3
      // and then 4..4.
      if (lineCount == maxLines) {
        endIndex = position
      }
    }

    // Keep grapheme clusters and surrogate pairs from being split across chunks.
    if (endIndex < text.length) {
      // This call gives the last boundary at or before endIndex. If that boundary falls on the
      // chunk start, only a split surrogate pair is backed off.
      val following = boundaries.preceding(endIndex + 1)
      if (following > startIndex) {
        endIndex = following
      } else if (Character.isHighSurrogate(text[endIndex - 1]) && Character.isLowSurrogate(text[endIndex])) {
        endIndex -= 1
      }
    }

    ranges.add(startIndex until endIndex)
    startIndex = endIndex
    if (startIndex >= text.length) {
      break
    }
  }
  return ranges
}

private const val CHAT_TEXT_LAYOUT_MAX_CHARS = 16 * 1024
