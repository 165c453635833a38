/*
 * Dismissal callback that binds a view model and request and runs cancel, the same as cancelling.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel

internal class GatewayAdditionDismissAction(
    private val viewModel: MainViewModel,
    private val request: MainViewModel.GatewayAdditionRequest,
) : () -> Unit {
  override fun invoke() {
    cancel(viewModel, request)
  }
}
