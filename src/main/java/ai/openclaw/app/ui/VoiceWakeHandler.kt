/*
 * Turns the voice wake switch into a (Boolean) -> Unit callback that forwards the view model,
 * context, microphone permission launcher and new flag to setVoiceWake.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher

internal class VoiceWakeHandler(
  private val viewModel: MainViewModel,
  private val context: Context,
  private val microphonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) : (Boolean) -> Unit {
  override fun invoke(enabled: Boolean) {
    setVoiceWake(
      viewModel,
      context,
      microphonePermissionLauncher,
      enabled,
    )
  }
}
