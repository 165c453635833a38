/*
 * Wraps the installed-apps sharing toggle as a (Boolean) -> Unit callback that hands the view
 * model, the disclosure state and the new flag to setInstalledAppsSharing.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel

import androidx.compose.runtime.MutableState

internal class InstalledAppsSharingHandler(
  private val viewModel: MainViewModel,
  private val showInstalledAppsDisclosureState: MutableState<Boolean>,
) : (Boolean) -> Unit {
  override fun invoke(enabled: Boolean) {
    setInstalledAppsSharing(
      viewModel,
      showInstalledAppsDisclosureState,
      enabled,
    )
  }
}
