package ai.openclaw.app

/** Which voice capture owns the microphone. */
enum class VoiceCaptureMode {
  Off,
  ManualMic,
  TalkMode,
}
