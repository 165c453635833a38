/*
 * Renders Talk on the home screen by collecting Talk mode's state flows from the current runtime
 * and folding them into one waveform phase, a status line, an optional setup message and a toggle
 * button. When there is no runtime or no talk mode, each flow falls back to the constant flows at
 * the bottom, so the panel shows "Off" with an idle waveform and a start label. The button only
 * asks the view model to flip the enabled flag, and the new state comes back through the same
 * flows.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel
import ai.openclaw.app.i18n.NativeText
import ai.openclaw.app.i18n.nativeStringResource
import ai.openclaw.app.i18n.nativeText
import ai.openclaw.app.i18n.resolveNativeText
import ai.openclaw.app.ui.design.ClawTheme
import ai.openclaw.app.ui.design.TalkWaveform
import ai.openclaw.app.ui.design.TalkWaveformPhase
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.MutableStateFlow

/** Talk on the home screen: the waveform, what Talk is doing, and the button that starts or ends it. */
@Composable
fun TalkPanel(viewModel: MainViewModel) {
  val runtime by viewModel.nodeApp.runtime.collectAsState()
  val talk = runtime?.talkMode
  // Every fallback is a flow that nothing here writes, so collecting it just yields false for each
  // of the three flags.
  val enabled by (talk?.isEnabled ?: idle).collectAsState()
  val listening by (talk?.isListening ?: idle).collectAsState()
  val speaking by (talk?.isSpeaking ?: idle).collectAsState()
  val status by (talk?.status ?: offStatus).collectAsState()
  val setupMessage by viewModel.pendingTalkSetupMessage.collectAsState()
  val statusText = status.resolveNativeText()
  // Order decides the phase: speaking beats thinking, and thinking beats listening. For example,
  // listening with a status of "Thinking…" gives Thinking, while speaking with that status still
  // gives Speaking.
  val phase =
    when {
      speaking -> TalkWaveformPhase.Speaking(null)
      // Thinking has no flag of its own; it is matched by comparing the resolved status with the
      // resolved "Thinking…" text, so any status that resolves differently falls through to
      // listening or idle.
      statusText == nativeText("Thinking…").resolveNativeText() -> TalkWaveformPhase.Thinking
      // Level and speech activity are fixed values here, not read from the microphone.
      listening -> TalkWaveformPhase.Listening(level = 0.4f, speechActive = false)
      else -> TalkWaveformPhase.Idle
    }
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    TalkWaveform(phase, Modifier.fillMaxWidth().height(72.dp))
    Text(statusText, color = ClawTheme.colors.textMuted, style = ClawTheme.type.body)
    setupMessage?.let { Text(it, color = ClawTheme.colors.text, style = ClawTheme.type.body) }
    // Sends the inverse of the enabled value read at the last recomposition.
    Button(onClick = { viewModel.setTalkModeEnabled(!enabled) }) {
      Text(if (enabled) nativeStringResource("End Talk") else nativeStringResource("Start Talk"))
    }
  }
}

/**
 * Shared fallbacks that are never written, so every panel without Talk mode reads the same values.
 */
private val idle = MutableStateFlow(false)
private val offStatus = MutableStateFlow<NativeText>(nativeText("Off"))
