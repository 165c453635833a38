package ai.openclaw.app.ui.chat

/**
 * Names the two pages a composer picker can show.
 */
internal enum class ChatComposerPickerPage {
  Models,
  Permissions,
}
