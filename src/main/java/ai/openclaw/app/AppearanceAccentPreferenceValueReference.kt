/*
 * Function object that forwards an optional theme ARGB value to appearanceAccentPreferenceValue
 * and returns its string.
 */
package ai.openclaw.app

object AppearanceAccentPreferenceValueReference : (Long?) -> String {
  override fun invoke(themeArgb: Long?): String = appearanceAccentPreferenceValue(themeArgb)
}
