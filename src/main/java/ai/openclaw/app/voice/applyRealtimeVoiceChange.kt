/*
 * Switches a live talk session to a new realtime voice by stopping the old relay, closing the old
 * source, waiting for audio retirement, then starting and completing the new relay. Each time it
 * reenters realtimeCapturePauseLock, it rechecks that the change is still current.
 */
package ai.openclaw.app.voice

import ai.openclaw.app.i18n.nativeText
import ai.openclaw.app.voice.TalkModeManager.RealtimeVoiceChange
import kotlin.jvm.internal.Ref

internal suspend fun TalkModeManager.applyRealtimeVoiceChange(
  change: RealtimeVoiceChange,
  sourceCloseQueued: Ref.BooleanRef,
) {
  synchronized(realtimeCapturePauseLock) {
    assertVoiceChangeCurrent(change)
    stopRealtimeRelay(sendContextCancelled = false, allowDuplicateStop = true)
    setStatus(nativeText("Connecting…"), stopPlayback = true)
  }
  closeSource(change, sourceCloseQueued)
  // Wait until the previous audio output has been retired before starting the new relay.
  audioRetirement.await()
  // Recheck after the suspending close and wait, which ran outside the lock.
  synchronized(realtimeCapturePauseLock) {
    assertVoiceChangeCurrent(change)
  }
  startRealtimeRelay(change.generation, change)
  completeRealtimeVoiceChange(change)
  synchronized(realtimeCapturePauseLock) {
    assertVoiceChangeCurrent(change)
    // The pending change is cleared only after the final check passes.
    realtimeVoiceChange = null
    // While capture is paused, the "Connecting…" status is left in place.
    if (!isRealtimeCapturePaused()) {
      setStatus(nativeText("Listening"))
    }
  }
}
