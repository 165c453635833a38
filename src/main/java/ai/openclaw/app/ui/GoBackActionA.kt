/*
 * Wraps the onboarding state holders into a no-argument callback that passes them to goBack when
 * invoked. The holders are kept as references, so each call sees their current values.
 */
package ai.openclaw.app.ui

import androidx.compose.runtime.MutableState

private class GoBackActionA(
  private val permissionState: PermissionState,
  private val step: MutableState<OnboardingStep>,
  private val lastGatewayInputSource: MutableState<OnboardingGatewayInputSource>,
  private val setupCodeEntryOpenedFromScanner: MutableState<Boolean>,
  private val accessStage: MutableState<OnboardingAccessStage>,
  private val inlineQrScannerActive: MutableState<Boolean>,
) : () -> Unit {
  /**
   * Arguments go in the same order as the constructor fields; goBack receives the holders
   * themselves and may update them.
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
