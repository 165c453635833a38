package ai.openclaw.app.ui

import ai.openclaw.app.LocationMode
import ai.openclaw.app.MainViewModel
import ai.openclaw.app.hasPermission
import android.Manifest
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Turns precise location on (asking for fine location first, the launcher's result applies it) or off. */
internal fun setPreciseLocation(
  viewModel: MainViewModel,
  context: Context,
  locationModeState: State<LocationMode>,
  pendingPrecise: MutableState<Boolean>,
  launcher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
  enabled: Boolean,
) {
  if (!enabled || hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
    viewModel.setPreciseLocationEnabled(enabled)
    return
  }
  pendingPrecise.value = true
  if (locationModeState.value == LocationMode.Off) viewModel.setLocationMode(LocationMode.WhileUsing)
  launcher.launch(foregroundLocationPermissions)
}

/** Turns voice wake on (asking for the microphone first; the launcher's result applies it) or off. */
internal fun setVoiceWake(
  viewModel: MainViewModel,
  context: Context,
  micLauncher: ManagedActivityResultLauncher<String, Boolean>,
  enabled: Boolean,
) {
  if (enabled && !hasPermission(context, Manifest.permission.RECORD_AUDIO)) {
    micLauncher.launch(Manifest.permission.RECORD_AUDIO)
  } else {
    viewModel.setVoiceWakeEnabled(enabled)
  }
}

/** Plays a short tone, so the user can check the phone's sound before using voice. */
internal fun playVoiceSetupTone() {
  val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 80)
  tone.startTone(ToneGenerator.TONE_PROP_BEEP, TONE_MS)
  Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, TONE_MS + 100L)
}

private const val TONE_MS = 200
