/*
 * Turns goBack into a no-argument callback bound to the permission state and the onboarding state
 * holders it needs, so back navigation can be passed wherever a () -> Unit is expected.
 */
package ai.openclaw.app.ui

import androidx.compose.runtime.MutableState

/**
 * Only references are held. Each invoke lets goBack read and change the current values of the
 * shared states.
 */
internal class GoBackAction(
  private val permissionState: PermissionState,
  private val step: MutableState<OnboardingStep>,
  private val lastGatewayInputSource: MutableState<OnboardingGatewayInputSource>,
  private val setupCodeEntryOpenedFromScanner: MutableState<Boolean>,
  private val accessStage: MutableState<OnboardingAccessStage>,
  private val inlineQrScannerActive: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    goBack(
      permissionState = permissionState,
      step = step,
      lastGatewayInputSource = lastGatewayInputSource,
      setupCodeEntryOpenedFromScanner = setupCodeEntryOpenedFromScanner,
      accessStage = accessStage,
      inlineQrScannerActive = inlineQrScannerActive,
    )
  }
}
