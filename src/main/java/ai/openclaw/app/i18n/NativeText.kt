package ai.openclaw.app.i18n

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

sealed interface NativeText {
  data class Resource(val source: String, val formatArgs: List<Any>) : NativeText
  data class Verbatim(val value: String) : NativeText
  /**
   * Composite nests other texts, so resources and literal strings can mix.
   */
  data class Composite(val parts: List<NativeText>, val separator: String) : NativeText
}

/** The context whose resources resolve texts that are built without one; NodeApp sets it on start. */
@Volatile
internal var nativeTextContext: Context? = null

/** A `$name` or `${expression}` placeholder of an English key; each is one format argument, in order. */
private val nativeTextPlaceholder = Regex("""\$\{(?:[^{}]|\{[^{}]*\})*\}|\$[A-Za-z_][A-Za-z0-9_]*""")

fun nativeText(source: String, vararg args: Any): NativeText = NativeText.Resource(source, args.toList())

@JvmName("nativeTextOf")
fun String.nativeText(vararg args: Any): NativeText = NativeText.Resource(this, args.toList())

fun verbatimText(value: String): NativeText = NativeText.Verbatim(value)

@JvmName("verbatimTextOf")
fun String.verbatimText(): NativeText = verbatimText(this)

fun nativeString(source: String, vararg args: Any): String = nativeText(source, *args).resolveNativeText()

@JvmName("nativeStringOf")
fun String.nativeString(vararg args: Any): String = nativeText(*args).resolveNativeText()

@Composable
fun nativeStringResource(source: String, vararg args: Any): String =
  nativeText(source, *args).resolveWith(LocalContext.current)

fun NativeText.resolveNativeText(): String = resolveWith(nativeTextContext)

private fun NativeText.resolveWith(context: Context?): String =
  when (this) {
    is NativeText.Verbatim -> value
    is NativeText.Composite -> parts.joinToString(separator) { it.resolveWith(context) }
    is NativeText.Resource -> {
      val id = nativeStringResourceIds[source]
      when {
        // A text the map does not hold shows as given, with its arguments in place.
        context == null || id == null -> {
          var index = 0
          nativeTextPlaceholder.replace(source) { match -> formatArgs.getOrNull(index++)?.toString() ?: match.value }
        }
        formatArgs.isEmpty() || !nativeTextPlaceholder.containsMatchIn(source) -> context.getString(id)
        else -> context.getString(id, *formatArgs.toTypedArray())
      }
    }
  }
