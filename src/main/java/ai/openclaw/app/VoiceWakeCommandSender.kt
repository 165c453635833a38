package ai.openclaw.app

import ai.openclaw.app.voice.VoiceWakeMatch

/**
 * Function-object adapter; the Boolean from sendVoiceWakeCommand is returned unchanged.
 */
internal class VoiceWakeCommandSender(
  private val receiver: NodeRuntime,
) : suspend (VoiceWakeMatch) -> Boolean {
  override suspend fun invoke(match: VoiceWakeMatch): Boolean = receiver.sendVoiceWakeCommand(match)
}
