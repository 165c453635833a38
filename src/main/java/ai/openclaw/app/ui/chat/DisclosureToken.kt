/*
 * Sealed token kinds for a collapsible disclosure section, so `when` over them can be exhaustive.
 */
package ai.openclaw.app.ui.chat

private sealed interface DisclosureToken {
  data class Open(
    val isExpanded: Boolean,
  ) : DisclosureToken

  data class Summary(
    val source: String,
  ) : DisclosureToken

  data class Block(
    val block: ChatMarkdownRenderBlock,
  ) : DisclosureToken

  /**
   * Holds no data, so one shared object marks every section end.
   */
  data object Close : DisclosureToken
}
