/*
 * Polls the gateway for node and device updates every two seconds while onboarding waits on node
 * approval. It returns at once unless every starting condition holds.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.GatewayNodeCapabilityApproval
import ai.openclaw.app.MainViewModel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.delay

internal suspend fun nodesDevicesRefreshLoop(
  viewModel: MainViewModel,
  step: MutableState<OnboardingStep>,
  nodeCapabilityApproval: State<GatewayNodeCapabilityApproval>,
  nodesDevicesRefreshing: State<Boolean>,
) {
  // The three conditions are read once, on entry. Later changes to them don't end the loop.
  if (
    !(step.value == OnboardingStep.NodeApproval &&
      nodeCapabilityApprovalNeedsUserAction(nodeCapabilityApproval.value) &&
      !nodesDevicesRefreshing.value)
  ) {
    return
  }
  // Keep polling until the surrounding effect is cancelled.
  while (true) {
    // The first refresh runs two seconds after entry, not immediately.
    delay(2000)
    viewModel.refreshNodesDevices()
  }
}
