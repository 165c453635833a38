/*
 * Bundles six onboarding state holders into a function object that forwards them to goBack on
 * invocation, so the callback needs no arguments.
 */
package ai.openclaw.app.ui

import androidx.compose.runtime.MutableState

private class GoBackActionB(
  private val permissionState: PermissionState,
  private val step: MutableState<OnboardingStep>,
  private val lastGatewayInputSource: MutableState<OnboardingGatewayInputSource>,
  private val setupCodeEntryOpenedFromScanner: MutableState<Boolean>,
  private val accessStage: MutableState<OnboardingAccessStage>,
  private val inlineQrScannerActive: MutableState<Boolean>,
) : () -> Unit {
  /**
   * Holders are passed as references rather than values, so changes made earlier in the flow are
   * visible here.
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
