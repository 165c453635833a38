package ai.openclaw.app.voice

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

/** Append a new entry, capping the list at [MAX_VOICE_CONVERSATION_ENTRIES]. Returns the new entry's id. */
fun MutableStateFlow<List<VoiceConversationEntry>>.appendVoiceEntry(
  role: VoiceConversationRole,
  text: String,
  isStreaming: Boolean = false,
  localizedSource: String? = null,
): String {
  // A random UUID gives each entry its own id, even when role and text repeat.
  val next = VoiceConversationEntry(
    id = UUID.randomUUID().toString(),
    role = role,
    text = text,
    isStreaming = isStreaming,
    localizedSource = localizedSource,
  )
  // Oldest entries are dropped first, so the 41st append removes the first entry and keeps 40.
  value = (value + next).takeLast(MAX_VOICE_CONVERSATION_ENTRIES)
  return next.id
}

/** Replace the entry with [id] using [transform], preserving order. No-op if the id isn't present. */
fun MutableStateFlow<List<VoiceConversationEntry>>.updateVoiceEntry(
  id: String,
  transform: (VoiceConversationEntry) -> VoiceConversationEntry,
) {
  val current = value
  // Fast path: check the most recent entry before scanning the whole list.
  val index = if (current.lastOrNull()?.id == id) {
    current.lastIndex
  } else {
    current.indexOfFirst { it.id == id }
  }
  if (index < 0) return
  val updatedEntry = transform(current[index])
  // Returning when nothing changed skips copying the list and reassigning the flow.
  if (updatedEntry == current[index]) return
  val updated = current.toMutableList()
  updated[index] = updatedEntry
  value = updated
}

// Cap on retained voice conversation entries.
private const val MAX_VOICE_CONVERSATION_ENTRIES = 40
