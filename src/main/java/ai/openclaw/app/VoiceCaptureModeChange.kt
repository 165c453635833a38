/*
 * Finishes a voice capture mode switch by waiting for earlier capture and audio to wind down, then
 * enabling the requested mode. The ownership epoch, checked under voiceCaptureOwnershipLock, lets
 * a newer switch take over from this one. A failed wait turns the whole voice stack off.
 */
package ai.openclaw.app

import ai.openclaw.app.i18n.nativeText
import kotlinx.coroutines.CancellationException

internal suspend fun NodeRuntime.applyVoiceCaptureMode(
  requestedMode: VoiceCaptureMode,
  ownershipEpoch: Long,
) {
  try {
    if (requestedMode == VoiceCaptureMode.TalkMode) {
      micCapture.awaitCaptureStopped()
    }
    // Wait until talk mode has fully released its audio before enabling capture.
    talkMode.audioRetirement.await()
  } catch (error: CancellationException) {
    // Rethrow cancellation so that a cancelled switch stops without being treated as a start
    // failure.
    throw error
  } catch (error: Exception) {
    val update =
      synchronized(voiceCaptureOwnershipLock) {
        // A newer switch now owns capture, so leave its state untouched.
        if (voiceCaptureOwnershipEpoch.get() != ownershipEpoch) return
        voiceCaptureOwnershipEpoch.incrementAndGet()
        _voiceCaptureMode.value = VoiceCaptureMode.Off
        talkMode.ttsOnAllResponses = false
        talkMode.stopAllCapture(nativeText("Start failed: \$message", error.message.orEmpty()))
        prefs.setVoiceMicEnabled(false)
        NodeForegroundService.setVoiceCaptureMode(appContext, VoiceCaptureMode.Off)
        setExternalAudioCaptureActiveLocked(false)
      }
    applyVoiceWakeSuppression(update)
    return
  }

  synchronized(voiceCaptureOwnershipLock) {
    // Skip enabling if the epoch changed or the mode moved on during the wait.
    if (voiceCaptureOwnershipEpoch.get() != ownershipEpoch ||
      _voiceCaptureMode.value != requestedMode
    ) {
      return
    }
    when (requestedMode) {
      VoiceCaptureMode.ManualMic -> micCapture.setMicEnabled(true)
      VoiceCaptureMode.TalkMode -> talkMode.setEnabled(true)
      else -> Unit
    }
  }
}
