/*
 * Models the fast mode setting, where both On and Automatic count as enabled.
 */
package ai.openclaw.app.chat

import java.util.Locale

enum class ChatFastMode {
  Off,
  On,
  Automatic,
  ;

  val isEnabled: Boolean get() = this != Off

  companion object {
    /**
     * Trims and lowercases first, so " TRUE " yields On, while null or unrecognized text yields
     * null.
     */
    internal fun fromWireValue(value: String?): ChatFastMode? =
      when (value?.trim()?.lowercase(Locale.US)) {
        "off", "false" -> Off
        "on", "true" -> On
        "auto", "automatic" -> Automatic
        else -> null
      }
  }
}
