/*
 * Adapts SecurePrefs.setAppearanceThemeFamily to a four-argument function type, passing the
 * family, persist flag, optional scope and initial-load flag through unchanged.
 */
package ai.openclaw.app

class SetAppearanceThemeFamilyReference(
  private val prefs: SecurePrefs,
) : (AppearanceThemeFamily, Boolean, AppearancePreferenceScope?, Boolean) -> Unit {
  override fun invoke(
    family: AppearanceThemeFamily,
    persistIfAllowed: Boolean,
    scope: AppearancePreferenceScope?,
    initialLoad: Boolean,
  ) {
    prefs.setAppearanceThemeFamily(family, persistIfAllowed, scope, initialLoad)
  }
}
