/*
 * Merges final transcript segments and the live partial into one string, dropping blank pieces and
 * a partial equal to the last final segment, and joining pieces with ". " unless the previous
 * piece ends in punctuation.
 */
package ai.openclaw.app.voice

import java.util.Locale

object PushToTalkTranscriptMerger {
  fun merge(
    finalSegments: List<String>,
    livePartial: String?,
  ): String {
    val segments = finalSegments.map { it.trim() }.filterTo(mutableListOf()) { it.isNotEmpty() }
    val partial = livePartial?.trim().orEmpty()
    val lastFinal = segments.lastOrNull()
    // The match ignores case and runs of whitespace, so "Hi  there" equals "hi there".
    if (partial.isNotEmpty() && (lastFinal == null || normalize(partial) != normalize(lastFinal))) {
      segments.add(partial)
    }
    return buildString {
      var previousWasCuePunctuation = false
      segments.forEachIndexed { index, segment ->
        if (index > 0) {
          append(if (previousWasCuePunctuation) " " else ". ")
        }
        append(segment)
        // Closing quotes and brackets are skipped first, so a piece ending in "yes!)" counts as
        // ending in punctuation.
        previousWasCuePunctuation =
          segment.trimEnd(*TrailingClosers).lastOrNull()?.let { !it.isLetterOrDigit() } == true
      }
    }
  }

  private val TrailingClosers = charArrayOf('"', '\'', '\u2019', '\u201D', ')', ']', '}')

  private fun normalize(value: String): String {
    return value.trim().lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")
  }
}
