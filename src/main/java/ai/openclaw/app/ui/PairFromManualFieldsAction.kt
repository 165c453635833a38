/*
 * Holds references to the manual gateway entry fields, saved connection values, error slots and
 * view model, and forwards all of them to pairFromManualFields when invoked.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Edited fields (manualHost, manualPort, manualTls) and saved values (savedManualHost,
 * savedManualPort, savedManualTls) are both kept, so pairFromManualFields can see each pair.
 * manualPort is text here while savedManualPort is an Int.
 */
internal class PairFromManualFieldsAction(
  private val token: MutableState<String>,
  private val setupErrorCode: MutableState<OnboardingErrorCode?>,
  private val manualHost: MutableState<String>,
  private val manualTls: MutableState<Boolean>,
  private val savedManualHost: State<String>,
  private val savedManualPort: State<Int>,
  private val savedManualTls: State<Boolean>,
  private val manualPort: MutableState<String>,
  private val password: MutableState<String>,
  private val viewModel: MainViewModel,
  private val setupScanErrorCode: MutableState<OnboardingErrorCode?>,
  private val attemptedGatewayName: MutableState<String>,
  private val lastGatewayInputSource: MutableState<OnboardingGatewayInputSource>,
  private val step: MutableState<OnboardingStep>,
) : () -> Unit {
  /**
   * State objects are forwarded rather than their values, so the fields are read when the callback
   * fires, not when the object was built.
   */
  override fun invoke() =
    pairFromManualFields(
      token,
      setupErrorCode,
      manualHost,
      manualTls,
      savedManualHost,
      savedManualPort,
      savedManualTls,
      manualPort,
      password,
      viewModel,
      setupScanErrorCode,
      attemptedGatewayName,
      lastGatewayInputSource,
      step,
    )
}
