package ai.openclaw.app.ui.chat

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import kotlinx.coroutines.flow.FlowCollector

// Pauses the reader as soon as the user starts dragging the code block.
internal class ChatCodeBlockInteractionCollector(
  private val action: ChatReaderAction,
) : FlowCollector<Interaction> {
  override suspend fun emit(value: Interaction) {
    // Only a drag start pauses the reader. Other interactions pass through without resuming it.
    if (value is DragInteraction.Start) action.pause()
  }
}
