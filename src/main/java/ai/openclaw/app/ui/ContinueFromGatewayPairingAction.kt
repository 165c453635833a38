/*
 * Packages continueFromGatewayPairing as a no-argument callback, binding the readiness flag, the
 * view model, the capability approval state and the onboarding state holders that the call reads
 * and writes.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.GatewayNodeCapabilityApproval
import ai.openclaw.app.MainViewModel
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * ready is a plain Boolean copied at construction, so invoke uses the value from when this object
 * was built. The State holders are passed through and carry their current values, so rebuild the
 * action when readiness changes.
 */
internal class ContinueFromGatewayPairingAction(
  private val ready: Boolean,
  private val viewModel: MainViewModel,
  private val nodeCapabilityApproval: State<GatewayNodeCapabilityApproval>,
  private val accessStage: MutableState<OnboardingAccessStage>,
  private val step: MutableState<OnboardingStep>,
  private val nativeNodeApprovalRequested: MutableState<Boolean>,
  private val nodeApprovalCheckRequested: MutableState<Boolean>,
  private val nodeApprovalCheckRefreshStarted: MutableState<Boolean>,
  private val nodeApprovalAutoContinueEnabled: MutableState<Boolean>,
) : () -> Unit {
  /**
   * Every call forwards the same bound objects, so repeated clicks act on the same shared state.
   */
  override fun invoke() {
    continueFromGatewayPairing(
      ready = ready,
      viewModel = viewModel,
      nodeCapabilityApproval = nodeCapabilityApproval,
      accessStage = accessStage,
      step = step,
      nativeNodeApprovalRequested = nativeNodeApprovalRequested,
      nodeApprovalCheckRequested = nodeApprovalCheckRequested,
      nodeApprovalCheckRefreshStarted = nodeApprovalCheckRefreshStarted,
      nodeApprovalAutoContinueEnabled = nodeApprovalAutoContinueEnabled,
    )
  }
}
