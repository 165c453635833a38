/*
 * Recognition strategies, in the order the ladder tries them when all are supported.
 */
package ai.openclaw.app.voice

enum class PushToTalkRecognitionCandidate {
  RawAudioSegmented,
  SilenceSegmented,
  RestartingSingleSession,
}
