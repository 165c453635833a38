/*
 * Exposes the view model's preferred audio input setter as a callback, passing a null device id
 * through unchanged.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel

internal class PreferredAudioInputHandler(
  private val viewModel: MainViewModel,
) : (String?) -> Unit {
  override fun invoke(deviceId: String?) {
    viewModel.setPreferredAudioInputDevice(deviceId)
  }
}
