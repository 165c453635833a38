/*
 * Describes a Mermaid diagram render request and builds its JSON payload, including the theme.
 */
package ai.openclaw.app.ui.chat

import org.json.JSONObject

data class ChatMermaidRequest(
  override val source: String,
  override val widthPx: Int,
  override val density: Float,
  val theme: ChatMermaidTheme,
) : ChatRichBlockRequest {
  override val kind: ChatRichBlockKind
    get() = ChatRichBlockKind.Mermaid

  /**
   * widthCssPx divides physical pixels by density, for example 720 at 2.0 gives 360.
   */
  override fun payload(id: String): JSONObject =
    JSONObject()
      .put("id", id)
      .put("source", source)
      .put("widthCssPx", widthPx / density)
      .put("theme", theme.payload())
}
