/*
 * Binds the active flag, view model, request and the token, address, password and step states into
 * a callback that runs stageManual. The state holders themselves are passed, so stageManual sees
 * their values at the moment of invocation.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean

internal class GatewayAdditionManualStageAction(
    private val active: AtomicBoolean,
    private val viewModel: MainViewModel,
    private val request: MainViewModel.GatewayAdditionRequest,
    private val tokenState: MutableState<String>,
    private val stepState: MutableState<GatewayAdditionStep>,
    private val addressState: MutableState<String>,
    private val passwordState: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    stageManual(
        active,
        viewModel,
        request,
        tokenState,
        stepState,
        addressState,
        passwordState,
    )
  }
}
