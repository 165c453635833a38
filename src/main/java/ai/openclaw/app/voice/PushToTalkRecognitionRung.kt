/*
 * Pairs each recognition candidate with what it needs at runtime: only the raw-audio rung carries
 * a PushToTalkAudioSource, while the other two are stateless objects that just report their
 * candidate.
 */
package ai.openclaw.app.voice

internal sealed interface PushToTalkRecognitionRung {
  val candidate: PushToTalkRecognitionCandidate

  data class RawAudioSegmented(val source: PushToTalkAudioSource) : PushToTalkRecognitionRung {
    override val candidate: PushToTalkRecognitionCandidate = PushToTalkRecognitionCandidate.RawAudioSegmented
  }

  data object SilenceSegmented : PushToTalkRecognitionRung {
    override val candidate: PushToTalkRecognitionCandidate = PushToTalkRecognitionCandidate.SilenceSegmented
  }

  data object RestartingSingleSession : PushToTalkRecognitionRung {
    override val candidate: PushToTalkRecognitionCandidate = PushToTalkRecognitionCandidate.RestartingSingleSession
  }
}
