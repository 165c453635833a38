/*
 * Bundles everything setLocationAccess needs into one (LocationMode) -> Unit object, so a screen
 * can pass a single callback to a location mode picker. Each call forwards the captured view
 * model, context, background-location flag, pending-mode state, permission launcher, current mode
 * state, previous-mode state, explanation flag and the chosen mode, in that argument order.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.LocationMode
import ai.openclaw.app.MainViewModel

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class LocationAccessHandler(
  private val viewModel: MainViewModel,
  private val context: Context,
  private val backgroundLocationAvailable: Boolean,
  private val pendingLocationModeRawState: MutableState<String>,
  private val locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
  private val locationModeState: State<LocationMode>,
  private val pendingAlwaysPreviousModeRawState: MutableState<String>,
  private val showBackgroundLocationExplanationState: MutableState<Boolean>,
) : (LocationMode) -> Unit {
  /**
   * The states are passed by reference, so any writes made during the call reach the composition
   * that owns them.
   */
  override fun invoke(mode: LocationMode) {
    setLocationAccess(
      viewModel,
      context,
      backgroundLocationAvailable,
      pendingLocationModeRawState,
      locationPermissionLauncher,
      locationModeState,
      pendingAlwaysPreviousModeRawState,
      showBackgroundLocationExplanationState,
      mode,
    )
  }
}
