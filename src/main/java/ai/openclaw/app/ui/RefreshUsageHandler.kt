/*
 * Zero-argument callback that asks the view model to refresh usage.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel

internal class RefreshUsageHandler(
  private val viewModel: MainViewModel,
) : () -> Unit {
  override fun invoke() = viewModel.refreshUsage()
}
