/*
 * Singleton zero-argument callback that calls playVoiceSetupTone on every invocation.
 */
package ai.openclaw.app.ui

internal object PlayVoiceSetupToneHandler : () -> Unit {
  override fun invoke() {
    playVoiceSetupTone()
  }
}
