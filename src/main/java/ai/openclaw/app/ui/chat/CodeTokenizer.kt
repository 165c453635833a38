/*
 * Maps a fence's language name to a spec and splits code into highlighted spans under it.
 * tokenizeCode makes one pass from left to right. At each position it tries, in order, a block
 * comment, a line comment, a string, a number and then a word. The private helpers find where
 * comments and strings end. Tokens hold start and end offsets into the code, not copies of text.
 */
package ai.openclaw.app.ui.chat

/**
 * Keywords shared by the C-family languages, merged into javaLikeSpec's set.
 */
private val cFamilyKeywords = setOf(
  "break", "case", "catch", "class", "const", "continue", "default", "do", "else", "enum", "extends", "false",
  "finally", "for", "if", "import", "in", "new", "null", "return", "static", "switch", "this", "throw", "true",
  "try", "void", "while",
)

/**
 * Block comments may nest, and triple-quoted strings take no escapes and may span lines. Ordinary
 * strings stop at the end of the line.
 */
private val kotlinSpec = CodeLanguageSpec(
  keywords = setOf(
    "as", "break", "class", "continue", "data", "do", "else", "enum", "false", "for", "fun", "if", "import", "in",
    "interface", "internal", "is", "null", "object", "override", "package", "private", "public", "return",
    "sealed", "super", "this", "throw", "true", "try", "catch", "finally", "val", "var", "when", "while",
    "suspend", "companion", "lateinit", "inline", "typealias",
  ),
  lineComment = "//",
  blockComment = "/*" to "*/",
  nestedBlockComments = true,
  quoteChars = setOf('"', '\''),
  tripleQuotes = true,
  tripleQuoteEscapes = false,
  multilineStrings = false,
)

/**
 * One keyword set serves every language mapped to it. A word that is a keyword in any of them is
 * highlighted in all of them, so "match" is marked in Java too. A backtick opens a string, but
 * like other strings it stops at the line end.
 */
private val javaLikeSpec = CodeLanguageSpec(
  keywords = cFamilyKeywords + setOf(
    "abstract", "boolean", "byte", "char", "double", "final", "float", "implements", "instanceof", "int",
    "interface", "long", "package", "private", "protected", "public", "short", "super", "synchronized",
    "throws", "var", "let", "function", "async", "await", "typeof", "export", "from", "struct", "func", "go",
    "package", "type", "fn", "let", "mut", "impl", "pub", "use", "match", "self", "guard", "auto", "unsigned",
  ),
  lineComment = "//",
  blockComment = "/*" to "*/",
  quoteChars = setOf('"', '\'', '`'),
  multilineStrings = false,
)

/**
 * Python uses '#' line comments and triple-quoted strings, and has capitalised True, False and
 * None.
 */
private val pythonSpec = CodeLanguageSpec(
  keywords = setOf(
    "and", "as", "assert", "async", "await", "break", "class", "continue", "def", "del", "elif", "else", "except",
    "False", "finally", "for", "from", "global", "if", "import", "in", "is", "lambda", "None", "nonlocal", "not",
    "or", "pass", "raise", "return", "True", "try", "while", "with", "yield",
  ),
  lineComment = "#",
  quoteChars = setOf('"', '\''),
  tripleQuotes = true,
)

/**
 * A '#' starts a comment only at the start or after whitespace, so "${#x}" is not one. Strings may
 * span lines, and a backslash is not an escape in them.
 */
private val shellSpec = CodeLanguageSpec(
  keywords = setOf("if", "then", "else", "elif", "fi", "for", "while", "do", "done", "case", "esac", "in", "function", "return", "export", "local"),
  lineComment = "#",
  lineCommentNeedsBoundary = true,
  quoteChars = setOf('"', '\''),
  singleQuoteEscapes = false,
  multilineStrings = true,
)

/**
 * JSON uses only double-quoted strings and the three literal keywords.
 */
private val jsonSpec = CodeLanguageSpec(keywords = setOf("true", "false", "null"), quoteChars = setOf('"'))

/** The spec for a fence's language name, or null when the language is not known (plain text). */
internal fun codeLanguageSpec(language: String?): CodeLanguageSpec? =
  when (language?.trim()?.lowercase()) {
    "kotlin", "kt", "kts" -> kotlinSpec
    "java", "javascript", "js", "jsx", "typescript", "ts", "tsx", "c", "h", "cpp", "c++", "cc", "cs", "csharp",
    "go", "rust", "rs", "swift", "dart", "scala", "groovy", "gradle" -> javaLikeSpec
    "python", "py" -> pythonSpec
    "sh", "bash", "shell", "zsh", "console" -> shellSpec
    "json" -> jsonSpec
    else -> null
  }

/**
 * Splits [code] into highlighted spans (comments, strings, numbers and keywords) under [spec];
 * text between spans is plain. Spans are in order and never overlap.
 */
internal fun tokenizeCode(code: String, spec: CodeLanguageSpec): List<CodeToken> {
  val tokens = mutableListOf<CodeToken>()
  var i = 0
  val n = code.length
  // Every branch moves i forward by at least one character, so the loop ends.
  while (i < n) {
    val c = code[i]
    val block = spec.blockComment
    // Comments are tried before quotes, so a quote inside a comment starts no string.
    if (block != null && code.startsWith(block.first, i)) {
      val end = blockCommentEnd(code, i + block.first.length, block, spec.nestedBlockComments)
      tokens += CodeToken(i, end, CodeTokenKind.COMMENT)
      i = end
      continue
    }
    val line = spec.lineComment
    // A line comment stops before its newline, which stays plain text.
    if (line != null && code.startsWith(line, i) && (!spec.lineCommentNeedsBoundary || i == 0 || code[i - 1].isWhitespace())) {
      val end = code.indexOf('\n', i).let { if (it < 0) n else it }
      tokens += CodeToken(i, end, CodeTokenKind.COMMENT)
      i = end
      continue
    }
    if (c in spec.quoteChars) {
      val triple = "$c$c$c"
      val end =
        if (spec.tripleQuotes && code.startsWith(triple, i)) {
          stringEnd(code, i + 3, triple, spec.tripleQuoteEscapes, multiline = true)
        } else {
          stringEnd(code, i + 1, c.toString(), spec.singleQuoteEscapes, spec.multilineStrings)
        }
      tokens += CodeToken(i, end, CodeTokenKind.STRING)
      i = end
      continue
    }
    // Digits and word characters count only at the start of a word. The "1" in "x1" is part of the
    // identifier, not a number.
    val wordStart = i == 0 || !isWordChar(code[i - 1])
    if (c.isDigit() && wordStart) {
      var end = i + 1
      // The run takes letters, digits and underscores, and a dot only when a digit follows.
      // "3.14", "0xFF" and "1_000L" are one token each; "1.toString()" yields only "1".
      while (end < n && (code[end].isLetterOrDigit() || code[end] == '_' || (code[end] == '.' && end + 1 < n && code[end + 1].isDigit()))) end++
      tokens += CodeToken(i, end, CodeTokenKind.NUMBER)
      i = end
      continue
    }
    // The whole word is consumed even when it is no keyword, so "if" inside "iffy" is never
    // marked.
    if (isWordChar(c) && wordStart) {
      var end = i + 1
      while (end < n && isWordChar(code[end])) end++
      if (code.substring(i, end) in spec.keywords) tokens += CodeToken(i, end, CodeTokenKind.KEYWORD)
      i = end
      continue
    }
    i++
  }
  return tokens
}

/**
 * Uses Unicode letters and digits, so non-ASCII identifiers count as words.
 */
private fun isWordChar(c: Char): Boolean = c.isLetterOrDigit() || c == '_'

/** The end (exclusive) of a block comment whose body starts at [from]; an open comment runs to the end. */
private fun blockCommentEnd(code: String, from: Int, block: Pair<String, String>, nested: Boolean): Int {
  // Depth starts at 1 because the caller has already consumed the opener.
  var depth = 1
  var i = from
  while (i < code.length) {
    when {
      code.startsWith(block.second, i) -> {
        depth--
        i += block.second.length
        // Without nesting, the first closer ends the comment.
        if (depth == 0 || !nested) return i
      }
      nested && code.startsWith(block.first, i) -> {
        depth++
        i += block.first.length
      }
      else -> i++
    }
  }
  // An unclosed comment runs to the end of the code.
  return code.length
}

/** The end (exclusive) of a string whose body starts at [from]; an unclosed one ends at the line (or code) end. */
private fun stringEnd(code: String, from: Int, quote: String, escapes: Boolean, multiline: Boolean): Int {
  var i = from
  while (i < code.length) {
    val c = code[i]
    when {
      // An escape skips the backslash and the next character, so \" does not close the string. A
      // trailing backslash may step past the end, which ends the loop.
      escapes && c == '\\' -> i += 2
      code.startsWith(quote, i) -> return i + quote.length
      // The newline itself is left outside the string.
      c == '\n' && !multiline -> return i
      else -> i++
    }
  }
  // An unclosed string runs to the end of the code.
  return code.length
}
