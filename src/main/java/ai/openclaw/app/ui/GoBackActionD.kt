/*
 * Captures onboarding state holders at construction and hands them to goBack whenever the object
 * is invoked, working as a parameterless back callback.
 */
package ai.openclaw.app.ui

import androidx.compose.runtime.MutableState

private class GoBackActionD(
  private val permissionState: PermissionState,
  private val step: MutableState<OnboardingStep>,
  private val lastGatewayInputSource: MutableState<OnboardingGatewayInputSource>,
  private val setupCodeEntryOpenedFromScanner: MutableState<Boolean>,
  private val accessStage: MutableState<OnboardingAccessStage>,
  private val inlineQrScannerActive: MutableState<Boolean>,
) : () -> Unit {
  /**
   * No state is copied; goBack gets the live holders and reads their values at the moment of the
   * call.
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
