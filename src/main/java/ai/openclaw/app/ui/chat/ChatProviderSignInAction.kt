/*
 * Callback that, on each invocation, forwards its fixed view model, composer owner,
 * provider-models navigation callback and sign-in state holder to openProviderSignIn.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.MainViewModel
import ai.openclaw.app.ProviderAuthController
import ai.openclaw.app.chat.ChatComposerOwner

import androidx.compose.runtime.MutableState

internal class ChatProviderSignInAction(
  private val viewModel: MainViewModel,
  private val composerOwner: ChatComposerOwner,
  private val onOpenProvidersModels: () -> Unit,
  private val providerSignInState: MutableState<ProviderAuthController?>,
) : () -> Unit {
  override fun invoke() {
    openProviderSignIn(
      viewModel = viewModel,
      composerOwner = composerOwner,
      onOpenProvidersModels = onOpenProvidersModels,
      providerSignInState = providerSignInState,
    )
  }
}
