/*
 * Moves onboarding straight to the Gateway step when a setup start was requested. If
 * startAtGatewaySetup is false, nothing changes.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun startAtGatewaySetupEffect(
  viewModel: MainViewModel,
  startAtGatewaySetup: State<Boolean>,
  step: MutableState<OnboardingStep>,
) {
  if (startAtGatewaySetup.value) {
    step.value = OnboardingStep.Gateway
    // Runs after the step change, so the step is already Gateway when the view model is told to
    // clear the request.
    viewModel.clearGatewaySetupStartRequest()
  }
}
