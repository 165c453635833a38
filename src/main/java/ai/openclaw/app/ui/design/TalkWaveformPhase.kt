/*
 * Four states; Listening adds a level and a speech flag, and Speaking adds an optional level,
 * where null means a time-driven pulse.
 */
package ai.openclaw.app.ui.design

sealed interface TalkWaveformPhase {
  data object Idle : TalkWaveformPhase
  data object Thinking : TalkWaveformPhase
  data class Listening(val level: Float, val speechActive: Boolean) : TalkWaveformPhase
  data class Speaking(val level: Float?) : TalkWaveformPhase
}
