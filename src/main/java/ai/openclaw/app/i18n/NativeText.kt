package ai.openclaw.app.i18n

internal sealed interface NativeText {
  data class Resource(val source: String, val formatArgs: List<Any>) : NativeText
  data class Verbatim(val value: String) : NativeText
  /**
   * Composite nests other texts, so resources and literal strings can mix.
   */
  data class Composite(val parts: List<NativeText>, val separator: String) : NativeText
}
