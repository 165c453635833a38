/*
 * Starts gateway discovery only while onboarding is on the Gateway or Manual step.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel
import androidx.compose.runtime.MutableState

internal fun startGatewayDiscoveryForStep(
    viewModel: MainViewModel,
    step: MutableState<OnboardingStep>,
) {
  // On any other step the call does nothing.
  if (step.value == OnboardingStep.Gateway || step.value == OnboardingStep.Manual) {
    viewModel.startGatewayDiscovery()
  }
}
