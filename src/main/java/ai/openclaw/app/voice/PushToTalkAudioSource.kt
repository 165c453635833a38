/*
 * Connects an AudioRecord to a reader: a pump writes recorded chunks into writeStream, and
 * readDescriptor is the side handed out for reading. Synchronized methods shut it down in stages,
 * and each stage has its own flag, so calling one again does nothing.
 */
package ai.openclaw.app.voice

import android.media.AudioRecord
import android.os.ParcelFileDescriptor
import kotlinx.coroutines.Job

internal class PushToTalkAudioSource(
  val readDescriptor: ParcelFileDescriptor,
  private val writeStream: ParcelFileDescriptor.AutoCloseOutputStream,
  private val audioRecord: AudioRecord,
) {
  private var inputFinished = false
  private var finishRequested = false
  private var descriptorClosed = false
  var pumpJob: Job? = null

  /** Hands recorded audio to the recognizer; called by the pump only. */
  fun writeChunk(buffer: ByteArray, count: Int) = writeStream.write(buffer, 0, count)

  @Synchronized
  fun requestFinish() {
    if (finishRequested) return
    finishRequested = true
    runCatching { audioRecord.stop() }
  }

  @Synchronized
  fun finishFromPump() {
    if (inputFinished) return
    inputFinished = true
    runCatching { audioRecord.stop() }
    runCatching { audioRecord.release() }
    runCatching { writeStream.close() }
  }

  /**
   * Order matters: recording stops and the pump is cancelled first, then the recorder is released
   * and the write end closed, and the read descriptor is closed last.
   */
  @Synchronized
  fun close() {
    requestFinish()
    pumpJob?.cancel()
    finishFromPump()
    pumpJob = null
    if (!descriptorClosed) {
      descriptorClosed = true
      runCatching { readDescriptor.close() }
    }
  }
}
