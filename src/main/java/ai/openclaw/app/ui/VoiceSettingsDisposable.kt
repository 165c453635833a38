/*
 * Closes the given AutoCloseable when the DisposableEffect returning this object is disposed.
 */
package ai.openclaw.app.ui

import androidx.compose.runtime.DisposableEffectResult

internal class VoiceSettingsDisposable(
  private val closeable: AutoCloseable,
) : DisposableEffectResult {
  override fun dispose() = closeable.close()
}
