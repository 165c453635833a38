/*
 * Turns six onboarding state holders into a () -> Unit callback that delegates to goBack each time
 * it is invoked.
 */
package ai.openclaw.app.ui

import androidx.compose.runtime.MutableState

private class GoBackActionE(
  private val permissionState: PermissionState,
  private val step: MutableState<OnboardingStep>,
  private val lastGatewayInputSource: MutableState<OnboardingGatewayInputSource>,
  private val setupCodeEntryOpenedFromScanner: MutableState<Boolean>,
  private val accessStage: MutableState<OnboardingAccessStage>,
  private val inlineQrScannerActive: MutableState<Boolean>,
) : () -> Unit {
  /**
   * Because the holders are MutableState references, any update goBack makes is visible to every
   * other reader of that state.
   */
  override fun invoke() =
    goBack(
      permissionState,
      step,
      lastGatewayInputSource,
      setupCodeEntryOpenedFromScanner,
      accessStage,
      inlineQrScannerActive,
    )
}
