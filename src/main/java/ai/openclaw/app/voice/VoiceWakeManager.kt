package ai.openclaw.app.voice

import android.content.Context
import android.speech.SpeechRecognizer
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Listens for the wake words while enabled and no suppression reason holds, and sends the command
 * spoken after a wake word through [sendCommand].
 */
class VoiceWakeManager internal constructor(
  private val recognizer: VoiceWakeRecognizer,
  private val scope: CoroutineScope,
  private val sendCommand: suspend (VoiceWakeMatch) -> Boolean,
) {
  private val lock = Any()
  private var operationId = 0L
  private var running = false

  private val _enabled = MutableStateFlow(false)
  val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

  private val _suppressions = MutableStateFlow<Set<VoiceWakeSuppressionReason>>(emptySet())
  val suppressions: StateFlow<Set<VoiceWakeSuppressionReason>> = _suppressions.asStateFlow()

  private val _isListening = MutableStateFlow(false)
  val isListening: StateFlow<Boolean> = _isListening.asStateFlow()

  fun setEnabled(enabled: Boolean) {
    _enabled.value = enabled
    update()
  }

  fun setSuppressed(reason: VoiceWakeSuppressionReason, suppressed: Boolean) {
    _suppressions.value = if (suppressed) _suppressions.value + reason else _suppressions.value - reason
    update()
  }

  private fun update() {
    synchronized(lock) {
      val wanted = _enabled.value && _suppressions.value.isEmpty() && recognizer.isAvailable
      if (wanted == running) return
      running = wanted
      val operation = ++operationId
      if (wanted) {
        scope.launch(Dispatchers.Main) { recognizer.start(operation) { event -> onEvent(operation, event) } }
      } else {
        _isListening.value = false
        scope.launch(Dispatchers.Main) { recognizer.stop(operation - 1) }
      }
    }
  }

  private fun onEvent(operation: Long, event: VoiceWakeRecognitionEvent) {
    synchronized(lock) { if (operation != operationId || !running) return }
    when (event) {
      VoiceWakeRecognitionEvent.Ready -> _isListening.value = true
      is VoiceWakeRecognitionEvent.Heard -> scope.launch { sendCommand(event.match) }
      is VoiceWakeRecognitionEvent.Failed -> _isListening.value = false
    }
  }
}

/** Wake words heard by the device recognizer, listening utterance by utterance. */
class SpeechVoiceWakeRecognizer(
  private val context: Context,
  private val wakeWords: () -> List<String>,
) : VoiceWakeRecognizer {
  private var recognizer: SpeechRecognizer? = null
  private var operation = -1L

  override val isAvailable: Boolean = true

  override fun start(operationId: Long, onEvent: (VoiceWakeRecognitionEvent) -> Unit) {
    stop(operation)
    operation = operationId
    val created = SpeechRecognizer.createSpeechRecognizer(context)
    recognizer = created
    fun listen() = created.startListening(speechRecognizerIntent(context))
    created.setRecognitionListener(
      SpeechCallbacks(
        onFinal = { text -> matchWakeWord(text, wakeWords())?.let { onEvent(VoiceWakeRecognitionEvent.Heard(it)) } },
        onSessionEnd = { if (recognizer === created) listen() },
      ),
    )
    listen()
    onEvent(VoiceWakeRecognitionEvent.Ready)
  }

  override fun stop(operationId: Long) {
    if (operationId != operation) return
    recognizer?.let { runCatching { it.cancel() }; runCatching { it.destroy() } }
    recognizer = null
  }
}

/** The wake word that [text] starts with and the command after it, or null. */
fun matchWakeWord(text: String, wakeWords: List<String>): VoiceWakeMatch? {
  val spoken = text.trim()
  val lower = spoken.lowercase(Locale.ROOT)
  for (word in wakeWords) {
    val wake = word.trim().lowercase(Locale.ROOT)
    if (wake.isEmpty() || !lower.startsWith(wake)) continue
    val rest = spoken.substring(wake.length)
    if (rest.isNotEmpty() && rest.first().isLetterOrDigit()) continue
    val command = rest.trimStart(',', '.', '!', '?', ' ').trim()
    if (command.isNotEmpty()) return VoiceWakeMatch(word, command)
  }
  return null
}
