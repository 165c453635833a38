/*
 * Adapts SecurePrefs.setAppearanceAccentArgb to a four-argument function type, passing the
 * optional color, persist flag, scope and initial-load flag unchanged.
 */
package ai.openclaw.app

class SetAppearanceAccentArgbReference(
  private val prefs: SecurePrefs,
) : (Long?, Boolean, AppearancePreferenceScope?, Boolean) -> Unit {
  override fun invoke(
    themeArgb: Long?,
    persistIfAllowed: Boolean,
    scope: AppearancePreferenceScope?,
    initialLoad: Boolean,
  ) {
    prefs.setAppearanceAccentArgb(themeArgb, persistIfAllowed, scope, initialLoad)
  }
}
