/*
 * Starts a provider sign-in for the composer's gateway and shows how it goes. openProviderSignIn
 * keeps at most one ProviderAuthController in a MutableState shared with the row, cancelling the
 * one it replaces. The row reads that holder, collects the controller's state and picks its text
 * and buttons from it; the remembered ChatProviderSignInAction is the Sign in click handler, built
 * with the same view model, owner and holder plus opening the Gateway settings.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.MainViewModel
import ai.openclaw.app.ProviderAuthController
import ai.openclaw.app.chat.ChatComposerOwner
import ai.openclaw.app.chatController
import ai.openclaw.app.i18n.nativeStringResource
import ai.openclaw.app.ui.SettingsRoute
import ai.openclaw.app.ui.design.ClawTheme
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.lifecycle.viewModelScope

/**
 * Starts a provider sign-in on [composerOwner]'s gateway and keeps it in [providerSignInState]
 * (ending the one before); when that gateway is not the one connected, opens where providers are
 * set up instead.
 */
internal fun openProviderSignIn(
  viewModel: MainViewModel,
  composerOwner: ChatComposerOwner,
  onOpenProvidersModels: () -> Unit,
  providerSignInState: MutableState<ProviderAuthController?>,
) {
  val chat = viewModel.chatController
  // With no chat controller, or when the connected gateway differs from the composer owner's, no
  // controller is made and the caller's fallback runs instead.
  if (chat == null || chat.gatewayScope.value?.gatewayId != composerOwner.gatewayId) return onOpenProvidersModels()
  // The controller being replaced is cancelled before the new one is stored, and the new one is
  // started before it is assigned; it runs in viewModelScope, so it lives on after the row leaves
  // composition.
  providerSignInState.value?.cancel()
  providerSignInState.value = ProviderAuthController(composerOwner, chat, viewModel.viewModelScope).also { it.start() }
}

/** Under the chat header while no model is ready: Sign in, then the sign-in page and how it went. */
@Composable
internal fun ChatProviderSignInRow(viewModel: MainViewModel, owner: ChatComposerOwner, providerSignInState: MutableState<ProviderAuthController?>) {
  val signIn = remember(viewModel, owner, providerSignInState) {
    ChatProviderSignInAction(viewModel, owner, { viewModel.openSettings(SettingsRoute.Gateway) }, providerSignInState)
  }
  val controller = providerSignInState.value
  // No controller gives a null state, which the when treats like Starting but with Sign in
  // enabled.
  val state = controller?.state?.collectAsState()?.value
  val uriHandler = LocalUriHandler.current
  Row(verticalAlignment = Alignment.CenterVertically) {
    when (state) {
      null, ProviderAuthController.State.Starting -> {
        Text(nativeStringResource("Sign-in needed"), color = ClawTheme.colors.textMuted, style = ClawTheme.type.caption)
        // Enabled only with no controller, so a tap while the sign-in is Starting cannot start
        // another.
        TextButton(onClick = signIn, enabled = state == null) { Text(nativeStringResource("Sign in")) }
      }
      is ProviderAuthController.State.Page -> {
        TextButton(onClick = { uriHandler.openUri(state.url) }) { Text(nativeStringResource("Open sign-in page")) }
        // Cancelling also clears the holder, so the row returns to the null state with Sign in
        // enabled.
        TextButton(onClick = {
          controller.cancel()
          providerSignInState.value = null
        }) { Text(nativeStringResource("Cancel sign-in")) }
      }
      // Complete shows only the note, with no button.
      ProviderAuthController.State.Complete ->
        Text(nativeStringResource("Sign-in complete"), color = ClawTheme.colors.textMuted, style = ClawTheme.type.caption)
      // The three ended states share one warning that takes the remaining width, and Sign in is
      // enabled again to start over.
      ProviderAuthController.State.NoMethods, ProviderAuthController.State.Expired, ProviderAuthController.State.Failed -> {
        Text(
          when (state) {
            ProviderAuthController.State.NoMethods -> nativeStringResource("No sign-in methods available. Refresh to try again.")
            ProviderAuthController.State.Expired -> nativeStringResource("This sign-in session has ended. Refresh and start again.")
            else -> nativeStringResource("Sign-in could not finish. Review the sign-in step and try again.")
          },
          color = ClawTheme.colors.warning,
          style = ClawTheme.type.caption,
          modifier = Modifier.weight(1f),
        )
        TextButton(onClick = signIn) { Text(nativeStringResource("Sign in")) }
      }
    }
  }
}
