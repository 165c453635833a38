package ai.openclaw.app.ui.chat

/**
 * Names the four primary actions, including None, that a composer can offer.
 */
internal enum class ChatComposerPrimaryAction {
  None,
  Stop,
  Send,
  Talk,
}
