package ai.openclaw.app.voice

import ai.openclaw.app.NodeApp
import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** The microphone feeding a realtime relay: 24 kHz mono PCM16 frames into [frames]. */
internal class RealtimeAudioCapture(scope: CoroutineScope, context: Context) {
  val frames = Channel<ByteArray>(capacity = 32, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  @Volatile private var closed = false
  private val record: AudioRecord
  val job: Job

  init {
    val bufferSize = maxOf(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME_BYTES)
    @SuppressLint("MissingPermission")
    val created = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
    check(created.state == AudioRecord.STATE_INITIALIZED) { "microphone unavailable" }
    record = created.usePreferredInput(context)
    record.startRecording()
    job =
      scope.launch(Dispatchers.IO) {
        try {
          while (isActive && !closed) {
            val frame = ByteArray(FRAME_BYTES)
            val count = record.read(frame, 0, frame.size)
            if (count <= 0) break
            frames.trySend(if (count == frame.size) frame else frame.copyOf(count))
            // One frame is 40 ms of audio; a recorder that returns at once is paced to real time.
            Thread.sleep(FRAME_MS)
          }
        } catch (_: InterruptedException) {
        } finally {
          frames.close()
          runCatching { record.stop() }
          runCatching { record.release() }
        }
      }
  }

  fun close() {
    closed = true
    job.cancel()
  }

  companion object {
    const val SAMPLE_RATE = 24_000
    const val FRAME_MS = 40L
    const val FRAME_BYTES = SAMPLE_RATE / 1000 * FRAME_MS.toInt() * 2
  }
}

/** Records from the microphone chosen in Settings while it is plugged in; otherwise Android routes the input. */
internal fun AudioRecord.usePreferredInput(context: Context): AudioRecord = apply {
  val chosen = (context.applicationContext as? NodeApp)?.prefs?.preferredAudioInputDeviceId?.value ?: return@apply
  context.getSystemService(AudioManager::class.java)?.getDevices(AudioManager.GET_DEVICES_INPUTS)
    ?.firstOrNull { it.id.toString() == chosen }?.let(::setPreferredDevice)
}

/** Plays a realtime relay's output audio. */
internal class RealtimePlayout {
  /** One relay session's output; [active] until it is closed. */
  class Session(val sessionId: String) {
    @Volatile var active: Boolean = true
      private set
    private val track: AudioTrack =
      AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        .setAudioFormat(AudioFormat.Builder().setSampleRate(RealtimeAudioCapture.SAMPLE_RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
        .setTransferMode(AudioTrack.MODE_STREAM)
        .setBufferSizeInBytes(RealtimeAudioCapture.FRAME_BYTES * 8)
        .build()
        .also { it.play() }

    @Synchronized
    fun write(pcm: ByteArray) {
      if (active) track.write(pcm, 0, pcm.size)
    }

    /** Drops output not yet played, as when the user interrupts the reply. */
    @Synchronized
    fun clear() {
      if (!active) return
      track.pause()
      track.flush()
      track.play()
    }

    @Synchronized
    fun close() {
      if (!active) return
      active = false
      runCatching { track.stop() }
      track.release()
    }
  }
}
