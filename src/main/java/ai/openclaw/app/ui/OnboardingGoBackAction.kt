/*
 * Wraps goBack as a no-argument callback with the same bound states and behaviour as GoBackAction.
 */
package ai.openclaw.app.ui

import androidx.compose.runtime.MutableState

/**
 * Nothing is cached. Each invoke passes the shared state holders, so back navigation reflects
 * their values at call time.
 */
internal class OnboardingGoBackAction(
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
