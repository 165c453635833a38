/*
 * Packages the step state, view model and request into a no-argument callback that runs the shared
 * back handler.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel
import androidx.compose.runtime.MutableState

internal class GatewayAdditionBackAction(
    private val stepState: MutableState<GatewayAdditionStep>,
    private val viewModel: MainViewModel,
    private val request: MainViewModel.GatewayAdditionRequest,
) : () -> Unit {
  override fun invoke() {
    back(stepState, viewModel, request)
  }
}
