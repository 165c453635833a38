/*
 * Pairs a model-picker session with a selection generation number.
 */
package ai.openclaw.app.ui.chat

internal class ChatBranchOpening(
  val session: ChatModelPickerSession,
  val selectionGeneration: Long,
)
