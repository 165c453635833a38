package ai.openclaw.app.voice

import android.content.Context
import android.speech.SpeechRecognizer
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The manual microphone: while on, the device recognizer listens utterance by utterance, and each
 * recognized utterance goes to the chat through [sendTranscript]. Paused while a reply is spoken.
 */
class MicCaptureManager internal constructor(
  private val context: Context,
  private val scope: CoroutineScope,
  private val sendTranscript: suspend (String) -> Unit,
) {
  /** The voice conversation: what was said and what was answered, newest last. */
  internal val conversationMutable = MutableStateFlow<List<VoiceConversationEntry>>(emptyList())
  val conversation: StateFlow<List<VoiceConversationEntry>> = conversationMutable.asStateFlow()

  private val _micEnabled = MutableStateFlow(false)
  val micEnabled: StateFlow<Boolean> = _micEnabled.asStateFlow()

  private val _isListening = MutableStateFlow(false)
  val isListening: StateFlow<Boolean> = _isListening.asStateFlow()

  private val _pausedForTts = MutableStateFlow(false)
  val pausedForTts: StateFlow<Boolean> = _pausedForTts.asStateFlow()

  private var recognizer: SpeechRecognizer? = null

  fun setMicEnabled(enabled: Boolean) {
    _micEnabled.value = enabled
    scope.launch(Dispatchers.Main) { update() }
  }

  suspend fun pauseForTts() {
    _pausedForTts.value = true
    withContext(Dispatchers.Main) { update() }
  }

  suspend fun resumeAfterTts() {
    _pausedForTts.value = false
    withContext(Dispatchers.Main) { update() }
  }

  /** Suspends until the recognizer has stopped. */
  suspend fun awaitCaptureStopped() {
    _isListening.first { !it }
  }

  private fun update() {
    val wanted = _micEnabled.value && !_pausedForTts.value
    if (wanted && recognizer == null) {
      recognizer =
        SpeechRecognizer.createSpeechRecognizer(context).also {
          it.setRecognitionListener(SpeechCallbacks(onFinal = ::onUtterance, onSessionEnd = { listen() }))
        }
      listen()
    } else if (!wanted && recognizer != null) {
      recognizer?.let { runCatching { it.cancel() }; runCatching { it.destroy() } }
      recognizer = null
      _isListening.value = false
    }
  }

  private fun listen() {
    val active = recognizer ?: return
    active.startListening(speechRecognizerIntent(context))
    _isListening.value = true
  }

  private fun onUtterance(text: String) {
    scope.launch { sendTranscript(text) }
  }
}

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
