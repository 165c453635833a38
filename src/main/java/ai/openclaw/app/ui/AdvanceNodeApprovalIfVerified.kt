/*
 * Moves onboarding past the node approval step once the approval action reports verified, by
 * passing the shared Compose state holders on to advanceAfterNodeApproval.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.GatewayNodeApprovalActionState
import ai.openclaw.app.MainViewModel
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun advanceNodeApprovalIfVerified(
    ready: Boolean,
    step: MutableState<OnboardingStep>,
    nativeNodeApprovalRequested: MutableState<Boolean>,
    nodeApprovalAction: State<GatewayNodeApprovalActionState>,
    viewModel: MainViewModel,
    nodeApprovalCheckRequested: MutableState<Boolean>,
    nodeApprovalCheckRefreshStarted: MutableState<Boolean>,
    nodeApprovalAutoContinueEnabled: MutableState<Boolean>,
    accessStage: MutableState<OnboardingAccessStage>,
) {
  // All four conditions must hold. If any fails, for example the step is not NodeApproval or no
  // native approval was requested, nothing is written, and repeated calls have no effect.
  if (step.value == OnboardingStep.NodeApproval &&
    nativeNodeApprovalRequested.value &&
    nodeApprovalAction.value.verified &&
    ready
  ) {
    // The same state objects are passed on, so whatever advanceAfterNodeApproval writes is seen by
    // every reader of those states.
    advanceAfterNodeApproval(
      viewModel = viewModel,
      nativeNodeApprovalRequested = nativeNodeApprovalRequested,
      nodeApprovalCheckRequested = nodeApprovalCheckRequested,
      nodeApprovalCheckRefreshStarted = nodeApprovalCheckRefreshStarted,
      nodeApprovalAutoContinueEnabled = nodeApprovalAutoContinueEnabled,
      accessStage = accessStage,
      step = step,
    )
  }
}
