/*
 * Result of beginPushToTalkOnce: a started capture with its pending stop payload, or busy.
 */
package ai.openclaw.app.voice

import kotlinx.coroutines.CompletableDeferred

internal sealed interface TalkPttOnceStart {
  data class Started(
    val captureId: String,
    val completion: CompletableDeferred<TalkPttStopPayload>,
  ) : TalkPttOnceStart

  data class Busy(
    val payload: TalkPttStopPayload,
  ) : TalkPttOnceStart
}
