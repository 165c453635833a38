/*
 * Turns the precise location switch into a (Boolean) -> Unit callback that forwards the view
 * model, context, current location mode state, pending-precise flag, permission launcher and new
 * value to setPreciseLocation.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.LocationMode
import ai.openclaw.app.MainViewModel

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class PhoneCapabilitiesPreciseLocationHandler(
  private val viewModel: MainViewModel,
  private val context: Context,
  private val locationModeState: State<LocationMode>,
  private val pendingPreciseLocationState: MutableState<Boolean>,
  private val locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
) : (Boolean) -> Unit {
  /**
   * The class keeps no state of its own, so repeated calls differ only through the shared states
   * it passes along.
   */
  override fun invoke(enabled: Boolean) {
    setPreciseLocation(
      viewModel,
      context,
      locationModeState,
      pendingPreciseLocationState,
      locationPermissionLauncher,
      enabled,
    )
  }
}
