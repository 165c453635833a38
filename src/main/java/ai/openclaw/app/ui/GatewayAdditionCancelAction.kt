/*
 * Binds a view model and request into a no-argument callback that calls cancel.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel

internal class GatewayAdditionCancelAction(
    private val viewModel: MainViewModel,
    private val request: MainViewModel.GatewayAdditionRequest,
) : () -> Unit {
  override fun invoke() {
    cancel(viewModel, request)
  }
}
