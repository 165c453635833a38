/*
 * Builds the ordered list of push-to-talk recognition strategies to try, optionally starting from
 * a given one.
 */
package ai.openclaw.app.voice

fun pushToTalkRecognitionCandidates(
  supportsSegmentedRecognition: Boolean,
  first: PushToTalkRecognitionCandidate?,
): List<PushToTalkRecognitionCandidate> {
  val candidates =
    if (supportsSegmentedRecognition) {
      PushToTalkRecognitionCandidate.entries
    } else {
      listOf(PushToTalkRecognitionCandidate.RestartingSingleSession)
    }
  // With no starting candidate, every supported candidate is returned in enum order.
  if (first == null) return candidates
  val start = candidates.indexOf(first)
  // A start missing from the list, such as SilenceSegmented without segmented support, falls back
  // to RestartingSingleSession alone.
  return if (start < 0) {
    listOf(PushToTalkRecognitionCandidate.RestartingSingleSession)
  } else {
    candidates.drop(start)
  }
}

// Only the raw-audio segmented rung advances to the next rung after a segmented session.
fun shouldAdvancePushToTalkRungAfterSegmentedSession(
  candidate: PushToTalkRecognitionCandidate,
): Boolean = candidate == PushToTalkRecognitionCandidate.RawAudioSegmented
