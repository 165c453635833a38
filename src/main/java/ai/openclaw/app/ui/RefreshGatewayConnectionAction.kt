/*
 * A no-argument callback that asks the view model to refresh the gateway connection.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel

internal class RefreshGatewayConnectionAction(
  private val viewModel: MainViewModel,
) : () -> Unit {
  override fun invoke() = viewModel.refreshGatewayConnection()
}
