/*
 * Exposes the view model's prevent-sleep setter as a (Boolean) -> Unit callback.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel

internal class PreventSleepHandler(
  private val viewModel: MainViewModel,
) : (Boolean) -> Unit {
  override fun invoke(enabled: Boolean) = viewModel.setPreventSleep(enabled)
}
