/*
 * Describes one language's lexical rules: its keywords, line and block comment markers, quote
 * characters, and whether triple quotes, escapes or multiline strings apply.
 */
package ai.openclaw.app.ui.chat

internal data class CodeLanguageSpec(
  val keywords: Set<String>,
  val lineComment: String? = null,
  val lineCommentNeedsBoundary: Boolean = false,
  val blockComment: Pair<String, String>? = null,
  val nestedBlockComments: Boolean = false,
  val quoteChars: Set<Char>,
  val tripleQuotes: Boolean = false,
  val tripleQuoteEscapes: Boolean = true,
  val singleQuoteEscapes: Boolean = true,
  val multilineStrings: Boolean = false,
)
