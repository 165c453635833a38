/*
 * States the recorder controller publishes: idle, preparing, recording since a wall-clock time, or
 * failed.
 */
package ai.openclaw.app.chat

sealed interface VoiceNoteRecorderState {
  data object Idle : VoiceNoteRecorderState

  data object Preparing : VoiceNoteRecorderState

  data class Recording(val startedAtMillis: Long) : VoiceNoteRecorderState

  data class Failure(val message: String) : VoiceNoteRecorderState
}
