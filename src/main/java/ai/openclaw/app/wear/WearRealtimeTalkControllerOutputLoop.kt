/*
 * Drains a channel for one attempt, where null asks the Watch to clear its output and a byte array
 * is PCM to play. Each PCM message is chunked and sent only while the attempt still owns output,
 * and the shared playback deadline advances after each sent chunk. After a message is handled, an
 * idle check is scheduled, or after a clear the deadline resets and the state returns to
 * Listening. Each message's bytes are subtracted from the queue's retained count under
 * outputQueueLock, whatever the outcome.
 */
package ai.openclaw.app.wear

import ai.openclaw.wear.shared.WearRealtimeAudioFrameType
import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel

/** Sends output PCM to the Watch and tracks the estimated playback end time. */
internal suspend fun WearRealtimeTalkController.runOutputLoop(
  messages: Channel<ByteArray?>,
  owner: WearRealtimeAttemptOwner,
  activeSessionId: String,
  queue: WearRealtimeOutputQueue,
) {
  for (message in messages) {
    val continueOutput =
      try {
        // Messages for a stale attempt are not sent, but the finally block still releases their
        // retained bytes.
        if (isCurrent(owner, activeSessionId)) {
          if (message == null) {
            sendWatchFrame(owner, WearRealtimeAudioFrameType.CLEAR_OUTPUT, ByteArray(0))
            isCurrentOutput(owner, activeSessionId)
          } else {
            val sent =
              chunkWearRealtimeOutput(message).all { chunk ->
                isCurrentOutput(owner, activeSessionId) &&
                  run {
                    sendWatchFrame(owner, WearRealtimeAudioFrameType.OUTPUT_PCM, chunk)
                    if (isCurrentOutput(owner, activeSessionId)) {
                      playbackEndsAtMillis =
                        advanceWearRealtimePlaybackDeadline(
                          currentEndsAtMillis = playbackEndsAtMillis,
                          deliveredAtMillis = SystemClock.elapsedRealtime(),
                          audioByteCount = chunk.size,
                        )
                      true
                    } else {
                      false
                    }
                  }
              }
            // The output ownership is checked once more even when sending stopped early.
            isCurrentOutput(owner, activeSessionId) && sent
          }
        } else {
          false
        }
      } catch (err: Throwable) {
        // Cancellation is rethrown so the coroutine ends normally, while any other error reports a
        // failure and ends the loop.
        if (err is CancellationException) {
          throw err
        }
        fail("Unable to send audio to Watch", owner, activeSessionId)
        return
      } finally {
        message?.let { releaseRetainedAudio(queue, it) }
      }
    if (continueOutput) {
      if (message != null) {
        schedulePlaybackIdle(owner, activeSessionId)
      } else {
        playbackEndsAtMillis = 0L
        playbackIdleJob?.cancel()
        updateActiveStateIfCurrent(owner, activeSessionId, ActiveTalkState.Listening)
      }
    }
  }
}

private fun WearRealtimeTalkController.releaseRetainedAudio(queue: WearRealtimeOutputQueue, bytes: ByteArray) {
  synchronized(outputQueueLock) {
    // The clamp keeps the count from going below zero.
    queue.retainedAudioBytes = (queue.retainedAudioBytes - bytes.size).coerceAtLeast(0)
  }
}
