/*
 * Captures one push-to-talk utterance by trying the recognition candidates in order, each built
 * into a rung that configures a speech recognizer session. start begins the first candidate that
 * can be built, and listen reuses a single recognizer across all sessions and rungs. Each session
 * end feeds onSessionEnd, which listens again, moves to the next rung or finishes. The finals,
 * partial, rung and recognizer fields are shared by these steps. release only asks the current
 * session to stop, and the next session end then calls finish, which merges the text into
 * transcript.
 */
package ai.openclaw.app.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.ParcelFileDescriptor
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * One push-to-talk capture: runs the recognizer over the rungs of the recognition ladder until the
 * button is released ([release]), then completes [transcript] with the merged text. Runs on the
 * main thread.
 */
internal class PushToTalkCapture(
  val captureId: String,
  private val context: Context,
  private val scope: CoroutineScope,
  private val candidates: List<PushToTalkRecognitionCandidate>,
  /** A once-capture ends at its first final result. */
  private val once: Boolean,
) {
  /**
   * Completed by finish or cancelled by cancel; finish and startRung return early once it is
   * completed.
   */
  val transcript = CompletableDeferred<String>()
  /**
   * Each final result is appended here, and partial is cleared whenever one lands, so the merge
   * gets only the unfinished tail.
   */
  private val finals = mutableListOf<String>()
  private var partial: String? = null
  /**
   * Index into candidates; it only grows, so a rung that was left is never tried again.
   */
  private var rungIndex = 0
  private var rung: PushToTalkRecognitionRung? = null
  private var recognizer: SpeechRecognizer? = null
  var released = false
    private set

  fun start() = startRung()

  /** The button was released: stop listening and finish once the recognizer has delivered. */
  fun release() {
    if (released) return
    released = true
    // A raw audio rung ends its own audio stream, and any other rung stops the recognizer; either
    // way the recognizer should deliver and end the session, whose end handler sees released and
    // finishes.
    when (val current = rung) {
      is PushToTalkRecognitionRung.RawAudioSegmented -> current.source.requestFinish()
      else -> runCatching { recognizer?.stopListening() }
    }
  }

  /** Finishes with what was recognized so far. */
  fun finish() {
    if (transcript.isCompleted) return
    close()
    transcript.complete(PushToTalkTranscriptMerger.merge(finals, partial))
  }

  fun cancel() {
    close()
    transcript.cancel()
  }

  private fun close() {
    (rung as? PushToTalkRecognitionRung.RawAudioSegmented)?.source?.close()
    // cancel and destroy are each guarded, so a failure in one does not skip the other; clearing
    // the field makes the next listen create a fresh recognizer.
    recognizer?.let { runCatching { it.cancel() }; runCatching { it.destroy() } }
    recognizer = null
  }

  private fun startRung() {
    if (transcript.isCompleted) return
    // Past the last candidate, the capture finishes with whatever was gathered; an empty candidate
    // list finishes at once.
    val candidate = candidates.getOrNull(rungIndex) ?: return finish()
    val next =
      when (candidate) {
        PushToTalkRecognitionCandidate.RawAudioSegmented ->
          openRawAudioSource()?.let { PushToTalkRecognitionRung.RawAudioSegmented(it) }
        PushToTalkRecognitionCandidate.SilenceSegmented -> PushToTalkRecognitionRung.SilenceSegmented
        PushToTalkRecognitionCandidate.RestartingSingleSession -> PushToTalkRecognitionRung.RestartingSingleSession
      }
    // Only the raw audio candidate can give null: below API 33, without RECORD_AUDIO, or when the
    // microphone fails to start.
    if (next == null) {
      rungIndex++
      return startRung()
    }
    rung = next
    listen(next)
  }

  private fun listen(rung: PushToTalkRecognitionRung) {
    val intent = speechRecognizerIntent(context)
    // Below API 33 no rung extras are added, so every rung runs a plain recognizer session.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      when (rung) {
        is PushToTalkRecognitionRung.RawAudioSegmented ->
          intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, rung.source.readDescriptor)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, SAMPLE_RATE)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
            .putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE)
        PushToTalkRecognitionRung.SilenceSegmented ->
          intent.putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS)
        PushToTalkRecognitionRung.RestartingSingleSession -> Unit
      }
    }
    // The listener is installed only when a recognizer is created, so reused sessions keep the
    // same callbacks.
    val active =
      recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also {
        recognizer = it
        it.setRecognitionListener(
          SpeechCallbacks(
            onFinal = { text ->
              finals += text
              partial = null
            },
            onPartial = { text -> partial = text },
            onSessionEnd = ::onSessionEnd,
          ),
        )
      }
    active.startListening(intent)
  }

  private fun onSessionEnd(error: Int?) {
    val current = rung ?: return
    if (released || (once && finals.isNotEmpty())) return finish()
    // On SilenceSegmented, a clean end advances when
    // shouldAdvancePushToTalkRungAfterSegmentedSession allows it and otherwise listens again. A
    // no-match or speech timeout relistens on the same rung. Other errors finish a
    // RestartingSingleSession rung and advance any other rung.
    when {
      error == null && current.candidate != PushToTalkRecognitionCandidate.RestartingSingleSession &&
        shouldAdvancePushToTalkRungAfterSegmentedSession(current.candidate) -> advance()
      error == null || error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> listen(current)
      current.candidate == PushToTalkRecognitionCandidate.RestartingSingleSession -> finish()
      else -> advance()
    }
  }

  private fun advance() {
    (rung as? PushToTalkRecognitionRung.RawAudioSegmented)?.source?.close()
    rungIndex++
    startRung()
  }

  /** The microphone piped into the recognizer, or null when it can't be had here. */
  private fun openRawAudioSource(): PushToTalkAudioSource? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return null
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return null
    return runCatching {
      // The buffer is at least 4096 bytes; if getMinBufferSize returns a negative error code,
      // maxOf still yields 4096.
      val bufferSize = maxOf(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096)
      val record = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
      // The thrown check is caught by runCatching, so an uninitialised recorder yields null and
      // the ladder skips this rung.
      check(record.state == AudioRecord.STATE_INITIALIZED) { "microphone unavailable" }
      record.usePreferredInput(context)
      // The read end goes to the recognizer through EXTRA_AUDIO_SOURCE, and the pump writes into
      // the write end.
      val (read, write) = ParcelFileDescriptor.createPipe()
      val source = PushToTalkAudioSource(read, ParcelFileDescriptor.AutoCloseOutputStream(write), record)
      record.startRecording()
      source.pumpJob =
        scope.launch(Dispatchers.IO) {
          val buffer = ByteArray(bufferSize)
          try {
            // Copies until the coroutine is cancelled or read returns zero or a negative error
            // code; exceptions are swallowed and finishFromPump runs in every case.
            while (isActive) {
              val count = record.read(buffer, 0, buffer.size)
              if (count <= 0) break
              source.writeChunk(buffer, count)
            }
          } catch (_: Exception) {
          } finally {
            source.finishFromPump()
          }
        }
      source
    }.getOrNull()
  }

  companion object {
    /**
     * Used for both the AudioRecord and the intent's sampling-rate extra, so the recognizer reads
     * the mono 16-bit PCM stream at the rate it was recorded.
     */
    const val SAMPLE_RATE = 16_000
  }
}
