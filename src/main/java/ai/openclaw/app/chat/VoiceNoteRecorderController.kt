/*
 * Records microphone audio into an MPEG-4/AAC file in the app cache and delivers it as a
 * VoiceNoteRecording. start configures a MediaRecorder on the main thread, stores the recorder,
 * file, authorization id and cancel callback, and publishes progress through a StateFlow. finish
 * and cancel both go through stopRecorder, which releases the recorder and resets the state to
 * Idle; clear then drops the stored fields. The info listener calls finish when the duration or
 * size cap is hit, and finish rewrites the container brand before handing the file on.
 */
package ai.openclaw.app.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

const val VOICE_NOTE_MIME_TYPE = "audio/mp4"

/**
 * 180,000 ms is three minutes; at 64,000 bits/s (8,000 bytes/s) that is about 1.44 MB of audio,
 * below the byte cap.
 */
const val VOICE_NOTE_MAX_DURATION_MS = 180_000L

const val VOICE_NOTE_MAX_BYTES = 3_500_000L

// Overwrites the major brand of a leading "ftyp" box with "M4A ".
fun normalizeM4aContainerBrand(file: File) {
  RandomAccessFile(file, "rw").use { raf ->
    if (raf.length() < 12L) return

    raf.seek(4)
    val boxType = ByteArray(4)
    raf.readFully(boxType)
    // Only a file whose first box, at offset 0, is ftyp gets rewritten.
    if (!boxType.contentEquals("ftyp".toByteArray(Charsets.US_ASCII))) return

    raf.seek(8)
    // Writes over bytes 8 to 11 in place, so the file length stays the same.
    raf.write("M4A ".toByteArray(Charsets.US_ASCII))
  }
}

/** A finished voice note, ready to attach to the composer. */
data class VoiceNoteRecording(
  val authorizationId: String,
  val file: File,
  val mimeType: String,
  val durationMs: Long,
)

/**
 * Records a voice note (AAC in MPEG-4, at most [VOICE_NOTE_MAX_DURATION_MS] and
 * [VOICE_NOTE_MAX_BYTES]) and hands the finished file to [onRecorded]; the composer attaches it.
 */
class VoiceNoteRecorderController(
  private val context: Context,
  private val onRecorded: (VoiceNoteRecording) -> Unit,
) {
  private val _state = MutableStateFlow<VoiceNoteRecorderState>(VoiceNoteRecorderState.Idle)
  val state: StateFlow<VoiceNoteRecorderState> = _state.asStateFlow()

  private var recorder: MediaRecorder? = null
  private var file: File? = null
  private var authorizationId: String? = null
  private var onCancelled: (() -> Unit)? = null
  /**
   * Measured with elapsedRealtime and used only to compute the duration.
   */
  private var startedAtMillis = 0L

  /** Starts recording for the composer's media authorization; false when the microphone can't be had. */
  suspend fun start(authorizationId: String, onCancelled: () -> Unit): Boolean =
    withContext(Dispatchers.Main) {
      // A second start while recording returns false and leaves the state unchanged.
      if (recorder != null) return@withContext false
      if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        _state.value = VoiceNoteRecorderState.Failure("Microphone permission is required.")
        return@withContext false
      }
      _state.value = VoiceNoteRecorderState.Preparing
      val output = File(context.cacheDir, "voice-note-${UUID.randomUUID()}.m4a")
      val media = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
      try {
        // MediaRecorder needs this order: source, then format, then encoder, with the output file
        // set before prepare.
        media.setAudioSource(MediaRecorder.AudioSource.MIC)
        media.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        media.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        media.setAudioSamplingRate(44_100)
        media.setAudioEncodingBitRate(64_000)
        media.setMaxDuration(VOICE_NOTE_MAX_DURATION_MS.toInt())
        media.setMaxFileSize(VOICE_NOTE_MAX_BYTES)
        media.setOutputFile(output.path)
        // Either cap ends the recording as if the user had finished it.
        media.setOnInfoListener { _, what, _ ->
          if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) finish()
        }
        media.prepare()
        media.start()
      } catch (error: Exception) {
        // Only the local recorder and file are cleaned up; the fields stay unset, so a later start
        // can try again.
        media.release()
        output.delete()
        _state.value = VoiceNoteRecorderState.Failure(error.message ?: "Microphone is busy. Stop other recording and try again.")
        return@withContext false
      }
      recorder = media
      file = output
      this@VoiceNoteRecorderController.authorizationId = authorizationId
      this@VoiceNoteRecorderController.onCancelled = onCancelled
      startedAtMillis = SystemClock.elapsedRealtime()
      // The published start time is wall-clock, unlike startedAtMillis.
      _state.value = VoiceNoteRecorderState.Recording(System.currentTimeMillis())
      true
    }

  /** Stops and drops the recording. */
  fun cancel() {
    // Returns when nothing is recording, so onCancelled is not invoked.
    val output = stopRecorder() ?: return
    output.delete()
    onCancelled?.invoke()
    clear()
  }

  /** Stops and hands the recording to [onRecorded]. */
  fun finish() {
    // Taken before stopping, e.g. started at 10,000 ms and finished at 25,500 ms gives 15,500 ms.
    val durationMs = SystemClock.elapsedRealtime() - startedAtMillis
    val output = stopRecorder() ?: return
    val id = authorizationId
    // The fields are reset before onRecorded runs, so the controller is already idle inside the
    // callback.
    clear()
    if (id == null) return
    // A failed brand rewrite is ignored and the file is still delivered.
    runCatching { normalizeM4aContainerBrand(output) }
    onRecorded(VoiceNoteRecording(id, output, VOICE_NOTE_MIME_TYPE, durationMs))
  }

  private fun stopRecorder(): File? {
    val media = recorder ?: return null
    // Cleared first, so a repeated stop call returns null.
    recorder = null
    // A recording stopped before any audio was written has no valid file; stop() throws then.
    runCatching { media.stop() }
    media.release()
    _state.value = VoiceNoteRecorderState.Idle
    // Leaves file set; callers call clear afterwards.
    return file
  }

  private fun clear() {
    file = null
    authorizationId = null
    onCancelled = null
  }
}
