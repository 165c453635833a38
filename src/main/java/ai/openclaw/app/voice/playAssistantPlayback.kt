/*
 * Plays the assistant text through playAssistant, passing the playback token unchanged.
 */
package ai.openclaw.app.voice

internal suspend fun TalkModeManager.playAssistantPlayback(
  assistant: String,
  playbackToken: Long,
) {
  playAssistant(assistant, playbackToken)
}
