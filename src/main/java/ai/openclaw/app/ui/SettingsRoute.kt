package ai.openclaw.app.ui

/** A page of the settings screen that can be opened directly. */
enum class SettingsRoute {
  Gateway,
  Appearance,
  Voice,
  PhoneCapabilities,
  Usage,
  Automations,
}
