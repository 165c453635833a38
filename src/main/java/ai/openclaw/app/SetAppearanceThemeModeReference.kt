/*
 * Adapts SecurePrefs.setAppearanceThemeMode to a four-argument function type, passing the mode,
 * persist flag, optional scope and initial-load flag through unchanged.
 */
package ai.openclaw.app

class SetAppearanceThemeModeReference(
  private val prefs: SecurePrefs,
) : (AppearanceThemeMode, Boolean, AppearancePreferenceScope?, Boolean) -> Unit {
  override fun invoke(
    mode: AppearanceThemeMode,
    persistIfAllowed: Boolean,
    scope: AppearancePreferenceScope?,
    initialLoad: Boolean,
  ) {
    prefs.setAppearanceThemeMode(mode, persistIfAllowed, scope, initialLoad)
  }
}
