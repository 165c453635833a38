/*
 * When isCurrent still returns true, shows a long "Gateway unavailable" toast and moves the home
 * destination to the Gateway settings route.
 */
package ai.openclaw.app

import ai.openclaw.app.i18n.nativeString
import ai.openclaw.app.ui.SettingsRoute

import android.widget.Toast

internal fun MainViewModel.showUnavailableGateway(
  isCurrent: () -> Boolean,
) {
  if (!isCurrent()) return
  Toast.makeText(nodeApp, "Gateway unavailable".nativeString(), Toast.LENGTH_LONG).show()
  requestedSettingsRouteState.value = SettingsRoute.Gateway
  _requestedHomeDestination.value = HomeDestination.Settings
}
