package ai.openclaw.app

/** When the gateway may ask this phone for its location; [rawValue] is its stored form. */
enum class LocationMode(val rawValue: String) {
  Off("off"),
  WhileUsing("whileUsing"),
  Always("always"),
  ;

  companion object {
    fun fromRaw(raw: String?): LocationMode? = entries.firstOrNull { it.rawValue == raw }
  }
}
