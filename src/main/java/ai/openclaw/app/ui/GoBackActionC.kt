/*
 * Packages the permission and onboarding state holders into a callable object whose invocation
 * simply delegates to goBack with all six of them.
 */
package ai.openclaw.app.ui

import androidx.compose.runtime.MutableState

private class GoBackActionC(
  private val permissionState: PermissionState,
  private val step: MutableState<OnboardingStep>,
  private val lastGatewayInputSource: MutableState<OnboardingGatewayInputSource>,
  private val setupCodeEntryOpenedFromScanner: MutableState<Boolean>,
  private val accessStage: MutableState<OnboardingAccessStage>,
  private val inlineQrScannerActive: MutableState<Boolean>,
) : () -> Unit {
  /**
   * Each call forwards the same holder instances, so repeated invocations act on shared, current
   * state.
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
