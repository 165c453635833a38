/*
 * Builds a shortened preview of a long user message, cut at 700 characters or at the twelfth line
 * break, whichever comes first. It returns null when the whole text already fits.
 */
package ai.openclaw.app.ui.chat

object ChatUserMessageDisclosurePolicy {
  const val collapsedCharacterLimit = 700
  const val collapsedLineLimit = 12

  fun collapsedPreview(text: String): String? {
    var end = text.length.coerceAtMost(collapsedCharacterLimit)
    // Avoid cutting a surrogate pair in half.
    if (end in 1..<text.length &&
      text[end - 1].isHighSurrogate() &&
      text[end].isLowSurrogate()
    ) {
      end -= 1
    }
    var lines = 1
    for (index in 0 until end) {
      if (text[index] != '\n') continue
      // A newline seen while 12 lines are already counted ends the preview, so at most 12 lines
      // are kept.
      if (lines == collapsedLineLimit) {
        end = index
        break
      }
      lines += 1
    }
    // Trailing whitespace is dropped before the ellipsis is added.
    return if (end == text.length) null else text.substring(0, end).trimEnd() + "…"
  }
}
