/*
 * Wraps NodeRuntime as a suspend (VoiceWakeMatch) -> Boolean that forwards each match to
 * sendVoiceWakeCommand.
 */
package ai.openclaw.app

import ai.openclaw.app.voice.VoiceWakeMatch

internal class VoiceWakeCommandSender(
  private val runtime: NodeRuntime,
) : suspend (VoiceWakeMatch) -> Boolean {
  override suspend fun invoke(match: VoiceWakeMatch): Boolean = runtime.sendVoiceWakeCommand(match)
}
