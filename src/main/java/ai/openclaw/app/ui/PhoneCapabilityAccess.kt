/*
 * Turns taps on the location, photos and installed apps rows into either a direct preference
 * change or an Android permission request whose result completes the change. Location keeps two
 * saved raw mode strings, the mode waiting on a permission and the mode to restore if Always is
 * declined. The location launcher's callback reads them and, when any permission is granted,
 * re-applies the pending mode through the handler stored in onLocationMode. That re-entry lets an
 * Always request go from the foreground grant on to the background step. Photos keep a local
 * granted flag that is re-read after each request, and installed apps sharing is turned on only
 * from its disclosure dialog.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.LocationMode
import ai.openclaw.app.MainViewModel
import ai.openclaw.app.i18n.nativeStringResource
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * Both are requested together, and setLocationAccess counts foreground location as granted when
 * either one is held.
 */
internal val foregroundLocationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

private fun Context.granted(permission: String) = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Moves the location setting to [mode], asking Android first for what it needs. A mode that
 * waits for a permission is kept in [pendingLocationModeRawState]; Always on a phone with a
 * separate background permission ([backgroundLocationAvailable]) first shows its explanation,
 * remembering the mode to return to if the user declines.
 */
internal fun setLocationAccess(
  viewModel: MainViewModel,
  context: Context,
  backgroundLocationAvailable: Boolean,
  pendingLocationModeRawState: MutableState<String>,
  locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
  locationModeState: State<LocationMode>,
  pendingAlwaysPreviousModeRawState: MutableState<String>,
  showBackgroundLocationExplanationState: MutableState<Boolean>,
  mode: LocationMode,
) {
  // Clearing first drops a mode left over from an earlier request; only the two waiting branches
  // below set it again.
  pendingLocationModeRawState.value = ""
  when {
    mode == LocationMode.Off -> viewModel.setLocationMode(mode)
    // Example: Always with nothing granted stores Always and asks for foreground access. After a
    // grant the callback calls back in, and this branch is skipped, so Always reaches the
    // background check.
    foregroundLocationPermissions.none(context::granted) -> {
      pendingLocationModeRawState.value = mode.rawValue
      locationPermissionLauncher.launch(foregroundLocationPermissions)
    }
    // Below Android 10 there is no separate background permission, so Always is applied once
    // foreground access is held.
    mode == LocationMode.WhileUsing || !backgroundLocationAvailable ||
      context.granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION) -> viewModel.setLocationMode(mode)
    else -> {
      // The current mode is saved before anything changes, so Not now or a denied background
      // request can put it back.
      pendingAlwaysPreviousModeRawState.value = locationModeState.value.rawValue
      pendingLocationModeRawState.value = mode.rawValue
      showBackgroundLocationExplanationState.value = true
    }
  }
}

/** Asks for the photo permissions, or, to turn access off, opens the app's Android settings. */
internal fun setPhotoAccess(
  context: Context,
  photoPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
  photoPermissions: List<String>,
  enabled: Boolean,
) {
  if (enabled) {
    // When every photo permission is already held, turning the switch on does nothing.
    if (!photoPermissions.all(context::granted)) photoPermissionLauncher.launch(photoPermissions.toTypedArray())
  } else {
    // This path changes no permission itself; the user turns access off on the app's settings
    // page. NEW_TASK lets the start work from a context that is not an activity.
    context.startActivity(
      Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
  }
}

/** Turning sharing on shows the disclosure first (its Allow turns it on); off applies at once. */
internal fun setInstalledAppsSharing(viewModel: MainViewModel, showInstalledAppsDisclosureState: MutableState<Boolean>, enabled: Boolean) {
  if (enabled) showInstalledAppsDisclosureState.value = true else viewModel.setInstalledAppsSharingEnabled(false)
}

/** The location, photos and installed apps rows of the Phone Capabilities page. */
@Composable
internal fun PhoneCapabilityAccessSettings(viewModel: MainViewModel) {
  val context = LocalContext.current
  val locationMode = viewModel.prefs.locationMode.collectAsState()
  // Saveable, so the pending mode and the open dialog survive the activity being recreated while
  // Android's permission screen is up.
  val pendingLocationModeRaw = rememberSaveable { mutableStateOf("") }
  val pendingAlwaysPreviousModeRaw = rememberSaveable { mutableStateOf("") }
  val showBackgroundExplanation = rememberSaveable { mutableStateOf(false) }
  val backgroundLocationAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
  // The launcher callback must exist before the handler that needs the launcher, so it reads the
  // handler from this one-slot holder when a result arrives.
  val onLocationMode = remember { arrayOfNulls<(LocationMode) -> Unit>(1) }
  val locationLauncher =
    rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
      val pending = LocationMode.fromRaw(pendingLocationModeRaw.value) ?: return@rememberLauncherForActivityResult
      // A coarse-only grant also counts here. The pending mode is then applied again and may go on
      // to the background explanation.
      if (results.values.any { it }) {
        onLocationMode[0]?.invoke(pending)
      } else {
        // On denial nothing is left pending, and the mode saved by the Always branch is restored
        // if it parses.
        pendingLocationModeRaw.value = ""
        LocationMode.fromRaw(pendingAlwaysPreviousModeRaw.value)?.let(viewModel::setLocationMode)
      }
    }
  val locationHandler =
    LocationAccessHandler(
      viewModel, context, backgroundLocationAvailable, pendingLocationModeRaw, locationLauncher, locationMode,
      pendingAlwaysPreviousModeRaw, showBackgroundExplanation,
    ).also { onLocationMode[0] = it }
  SettingsSection(nativeStringResource("Location"))
  LocationMode.entries.forEach { mode ->
    val label = when (mode) {
      LocationMode.Off -> "Off"
      LocationMode.WhileUsing -> "While Using"
      LocationMode.Always -> "Always"
    }
    ChoiceRow(nativeStringResource(label), locationMode.value == mode) { locationHandler(mode) }
  }
  if (showBackgroundExplanation.value) {
    // Shared by outside dismissal and Not now, so both restore the previous mode in the same way.
    val decline = {
      showBackgroundExplanation.value = false
      pendingLocationModeRaw.value = ""
      LocationMode.fromRaw(pendingAlwaysPreviousModeRaw.value)?.let(viewModel::setLocationMode)
      Unit
    }
    // Allow sends a background-only request through the same launcher. A grant applies the pending
    // Always, because both permissions are then held, and a denial restores the previous mode.
    AlertDialog(
      onDismissRequest = decline,
      title = { Text(nativeStringResource("Allow background location?")) },
      text = {
        Text(
          nativeStringResource(
            "OpenClaw only checks location when your paired Gateway requests it. On the next Android screen, choose \$backgroundPermissionLabel to allow checks while the app is in the background.",
            nativeStringResource("Allow all the time"),
          ),
        )
      },
      confirmButton = {
        TextButton(onClick = {
          showBackgroundExplanation.value = false
          locationLauncher.launch(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
        }) { Text(nativeStringResource("Allow")) }
      },
      dismissButton = { TextButton(onClick = decline) { Text(nativeStringResource("Not now")) } },
    )
  }

  val photoPermissions =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.READ_MEDIA_IMAGES) else listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
  // Read from the system at first composition; after that only the launcher callback refreshes it.
  val photosGranted = remember { mutableStateOf(photoPermissions.all(context::granted)) }
  val photoLauncher =
    rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { photosGranted.value = photoPermissions.all(context::granted) }
  val onPhotos = remember(photoLauncher) { PhotoAccessHandler(context, photoLauncher, photoPermissions) }
  SwitchRow(nativeStringResource("Photos"), nativeStringResource("Allow photo library access."), photosGranted.value, onPhotos)

  val appsSharing by viewModel.prefs.installedAppsSharingEnabled.collectAsState()
  val showDisclosure = rememberSaveable { mutableStateOf(false) }
  // Keyed on the view model, so the handler writes to the disclosure state of this composition.
  val onApps = remember(viewModel) { InstalledAppsSharingHandler(viewModel, showDisclosure) }
  SwitchRow(nativeStringResource("Installed Apps"), null, appsSharing, onApps)
  if (showDisclosure.value) {
    AlertDialog(
      onDismissRequest = { showDisclosure.value = false },
      title = { Text(nativeStringResource("Share installed app information?")) },
      text = { Text(nativeStringResource("OpenClaw collects and sends the names, package IDs, and status of apps visible on this phone when your paired OpenClaw Gateway asks for them. This lets your assistant answer questions and take actions using installed apps.")) },
      confirmButton = {
        TextButton(onClick = {
          showDisclosure.value = false
          viewModel.setInstalledAppsSharingEnabled(true)
        }) { Text(nativeStringResource("Allow")) }
      },
      dismissButton = { TextButton(onClick = { showDisclosure.value = false }) { Text(nativeStringResource("Not now")) } },
    )
  }
}
