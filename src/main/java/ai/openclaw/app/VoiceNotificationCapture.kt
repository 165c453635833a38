/*
 * Holds four independent mic and talk flags, and data-class equality compares all four.
 */
package ai.openclaw.app

internal data class VoiceNotificationCapture(
  val micEnabled: Boolean,
  val micListening: Boolean,
  val talkListening: Boolean,
  val talkSpeaking: Boolean,
)
