package ai.openclaw.app

/** The main screen's top-level destinations. */
enum class HomeDestination {
  Chat,
  Settings,
}
