package ai.openclaw.app.ui

import ai.openclaw.app.LocationMode
import ai.openclaw.app.MainViewModel
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat

internal val foregroundLocationPermissions =
  arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

internal fun Context.hasPermission(permission: String): Boolean =
  ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Sets the location mode: Off at once; a mode that needs foreground location asks for it first
 * (the launcher's result applies [pendingModeRaw]); Always then explains background location
 * before Android's next screen, remembering the mode to return to.
 */
internal fun setLocationAccess(
  viewModel: MainViewModel,
  context: Context,
  backgroundAvailable: Boolean,
  pendingModeRaw: MutableState<String>,
  launcher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
  locationModeState: State<LocationMode>,
  pendingAlwaysPreviousModeRaw: MutableState<String>,
  showBackgroundExplanation: MutableState<Boolean>,
  mode: LocationMode,
) {
  val target = if (mode == LocationMode.Always && !backgroundAvailable) LocationMode.WhileUsing else mode
  if (target == LocationMode.Off) {
    viewModel.setLocationMode(LocationMode.Off)
    return
  }
  if (foregroundLocationPermissions.none(context::hasPermission)) {
    pendingModeRaw.value = target.rawValue
    launcher.launch(foregroundLocationPermissions)
    return
  }
  if (target == LocationMode.Always && !context.hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
    pendingAlwaysPreviousModeRaw.value = locationModeState.value.rawValue
    showBackgroundExplanation.value = true
    return
  }
  viewModel.setLocationMode(target)
}

/** Turns precise location on (asking for fine location first, the launcher's result applies it) or off. */
internal fun setPreciseLocation(
  viewModel: MainViewModel,
  context: Context,
  locationModeState: State<LocationMode>,
  pendingPrecise: MutableState<Boolean>,
  launcher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
  enabled: Boolean,
) {
  if (!enabled || context.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
    viewModel.setPreciseLocationEnabled(enabled)
    return
  }
  pendingPrecise.value = true
  if (locationModeState.value == LocationMode.Off) viewModel.setLocationMode(LocationMode.WhileUsing)
  launcher.launch(foregroundLocationPermissions)
}

/** Asks for the missing photo permissions; turning access off happens in Android's app settings. */
internal fun setPhotoAccess(
  context: Context,
  launcher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
  permissions: List<String>,
  enabled: Boolean,
) {
  if (enabled) {
    val missing = permissions.filterNot(context::hasPermission)
    if (missing.isNotEmpty()) launcher.launch(missing.toTypedArray())
  } else {
    openAppSettings(context)
  }
}

/** Sharing the list of installed apps is shown with its disclosure first, which applies it; off applies at once. */
internal fun setInstalledAppsSharing(viewModel: MainViewModel, showDisclosure: MutableState<Boolean>, enabled: Boolean) {
  if (enabled) showDisclosure.value = true else viewModel.setInstalledAppsSharingEnabled(false)
}

/** Turns voice wake on (asking for the microphone first; the launcher's result applies it) or off. */
internal fun setVoiceWake(
  viewModel: MainViewModel,
  context: Context,
  micLauncher: ManagedActivityResultLauncher<String, Boolean>,
  enabled: Boolean,
) {
  if (enabled && !context.hasPermission(Manifest.permission.RECORD_AUDIO)) {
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

internal fun openAppSettings(context: Context) {
  context.startActivity(
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
  )
}
