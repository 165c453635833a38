package ai.openclaw.app.ui.chat

/** A block of a message's text: prose, a fenced code block, display math or a Mermaid diagram. */
sealed interface ChatMessageBlock {
  data class Text(val text: String) : ChatMessageBlock

  data class Code(val code: String, val language: String?) : ChatMessageBlock

  data class Math(val latex: String) : ChatMessageBlock

  data class Mermaid(val source: String) : ChatMessageBlock
}

/** A parsed block of a message's markdown, as disclosure tokens carry it. */
typealias ChatMarkdownRenderBlock = ChatMessageBlock

private val fenceOpen = Regex("""^ {0,3}(`{3,}|~{3,})\s*([^\s`]*).*$""")

/**
 * Splits [text] at its fenced blocks (``` or ~~~; an unclosed fence runs to the end) and its `$$`
 * display math; `math`, `latex` and `tex` fences are math, `mermaid` fences diagrams.
 */
fun parseChatMessageBlocks(text: String): List<ChatMessageBlock> {
  val blocks = mutableListOf<ChatMessageBlock>()
  val prose = StringBuilder()
  fun flushProse() {
    val value = prose.toString().trim('\n')
    if (value.isNotBlank()) blocks += ChatMessageBlock.Text(value)
    prose.clear()
  }
  val lines = text.lines()
  var i = 0
  while (i < lines.size) {
    val line = lines[i]
    val fence = fenceOpen.matchEntire(line)
    if (fence != null) {
      val marker = fence.groupValues[1]
      val language = fence.groupValues[2].ifEmpty { null }
      var end = i + 1
      while (end < lines.size && !(lines[end].trim().startsWith(marker) && lines[end].trim().all { it == marker[0] })) end++
      val body = lines.subList(i + 1, end).joinToString("\n")
      flushProse()
      blocks +=
        when (language?.lowercase()) {
          "math", "latex", "tex", "katex" -> ChatMessageBlock.Math(body)
          "mermaid" -> ChatMessageBlock.Mermaid(body)
          else -> ChatMessageBlock.Code(body, language)
        }
      i = end + 1
      continue
    }
    if (line.trim().startsWith("$$")) {
      val first = line.trim().removePrefix("$$")
      if (first.trimEnd().endsWith("$$") && first.isNotBlank()) {
        flushProse()
        blocks += ChatMessageBlock.Math(first.trimEnd().removeSuffix("$$").trim())
        i++
        continue
      }
      val end = (i + 1 until lines.size).firstOrNull { lines[it].trimEnd().endsWith("$$") }
      if (end != null) {
        flushProse()
        val body = (listOf(first) + lines.subList(i + 1, end) + lines[end].trimEnd().removeSuffix("$$")).joinToString("\n")
        blocks += ChatMessageBlock.Math(body.trim())
        i = end + 1
        continue
      }
    }
    if (prose.isNotEmpty()) prose.append('\n')
    prose.append(line)
    i++
  }
  flushProse()
  return blocks
}
