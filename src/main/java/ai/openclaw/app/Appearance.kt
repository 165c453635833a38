package ai.openclaw.app

/** Light or dark colours, or whichever the system uses. */
enum class AppearanceThemeMode(val preferenceValue: String) {
  System("system"),
  Light("light"),
  Dark("dark"),
}

/** The palette the theme draws from: the app's own, or the one of the gateway's web interface. */
enum class AppearanceThemeFamily(val preferenceValue: String) {
  Claw("claw"),
  Web("web"),
}

/** Where an appearance change applies: this device only, or the user's gateway profile as well. */
enum class AppearancePreferenceScope {
  Device,
  Profile,
}

/** The gateway profile keys of the appearance preferences. */
internal const val APPEARANCE_THEME_MODE_KEY = "appearance.themeMode"
internal const val APPEARANCE_THEME_FAMILY_KEY = "appearance.themeFamily"
internal const val APPEARANCE_ACCENT_KEY = "appearance.accent"

/** The accent as the gateway profile stores it: "#rrggbb", or "default" for the family's own. */
fun appearanceAccentPreferenceValue(themeArgb: Long?): String =
  themeArgb?.let { "#%06x".format(it and 0xFFFFFF) } ?: "default"

/** The accents the settings offer (label, ARGB); null keeps the family's own. */
val appearanceAccentChoices: List<Pair<String, Long?>> =
  listOf(
    "Default" to null,
    "Blue" to 0xFF2F6FEB,
    "Green" to 0xFF2E9E5B,
    "Orange" to 0xFFE8772E,
    "Pink" to 0xFFD9468F,
    "Purple" to 0xFF7C4DDB,
    "Red" to 0xFFD93A3A,
  )
