package ai.openclaw.app.ui.chat

import ai.openclaw.app.LaunchedApp
import ai.openclaw.app.awaitUntil
import ai.openclaw.app.chat.MessageSpeechState
import ai.openclaw.app.chat.VOICE_NOTE_MIME_TYPE
import ai.openclaw.app.clickText
import ai.openclaw.app.currentChatComposerOwner
import ai.openclaw.app.visibleTexts
import ai.openclaw.stub.gateway.StandInGateway
import ai.openclaw.stub.gateway.standInTranscript
import ai.openclaw.stub.gateway.talk
import android.Manifest
import android.media.MediaRecorder
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder

/** The composer's voice inputs and the chat's read-aloud, as a person uses them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ChatComposerVoiceTest.RecordingMediaRecorder::class])
class ChatComposerVoiceTest {
  @get:Rule val app = LaunchedApp()
  private val gateway = StandInGateway().start()

  @Before
  fun setUp() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        // Fills exactly the requested range and reports a full read, so every read returns data.
        audioData.fill(0x21, offsetInBytes, offsetInBytes + sizeInBytes)
        return sizeInBytes
      }
    })
    app.connectTo(gateway)
  }

  @After
  fun stop() = gateway.close()

  private fun texts() = visibleTexts(app.activity)

  @Test
  fun dictationAppendsItsTranscriptToTheDraft() {
    val owner = app.viewModel.currentChatComposerOwner()!!
    // The draft is seeded so the test can check that the transcript is appended after it.
    app.viewModel.chatComposerState.setDraft(owner, "Note:")
    awaitUntil { "Dictation" in texts() }
    clickText(app.activity, "Dictation")
    // Stop is pressed only after the gateway's talk session has received some audio bytes, so the
    // transcript is built from real input.
    awaitUntil { "Stop Dictation" in texts() && gateway.talk.sessions.firstOrNull()?.audioBytes?.get()?.let { it > 0 } == true }
    clickText(app.activity, "Stop Dictation")
    val session = gateway.talk.sessions.single()
    awaitUntil { session.closed && app.viewModel.chatComposerState.draft(owner) != "Note:" }
    assertEquals("Note: " + standInTranscript(session.audioBytes.get()), app.viewModel.chatComposerState.draft(owner))
  }

  @Test
  fun aRecordedVoiceNoteIsAttachedToTheComposer() {
    val owner = app.viewModel.currentChatComposerOwner()!!
    awaitUntil { "Record voice note" in texts() }
    clickText(app.activity, "Record voice note")
    awaitUntil { "Finish voice note" in texts() }
    clickText(app.activity, "Finish voice note")
    awaitUntil { app.viewModel.chatComposerState.attachments(owner).isNotEmpty() }
    val note = app.viewModel.chatComposerState.attachments(owner).single()
    // The note must be an audio attachment with the app's voice-note MIME type.
    assertEquals(listOf("audio", VOICE_NOTE_MIME_TYPE), listOf(note.type, note.mimeType))
    // The attachment chip shows the file name with a remove mark, and the record button is back.
    awaitUntil { "📎 ${note.fileName} ✕" in texts() && "Record voice note" in texts() }
  }

  @Test
  fun leavingTheChatStopsAMessageReadAloud() {
    awaitUntil { "Dictation" in texts() }
    // A long message: it is still read when the test goes on.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
    // Reading is started directly on the runtime, not through a message button.
    app.runtime.messageSpeech.toggle("message-1", "read me aloud")
    awaitUntil { app.runtime.messageSpeech.state.value?.phase == MessageSpeechState.Phase.Speaking }
    // Opening settings leaves the chat. The Dictation button disappearing shows the chat has gone,
    // and the speech state must then be null.
    app.viewModel.openSettings(null)
    awaitUntil { "Dictation" !in texts() && app.runtime.messageSpeech.state.value == null }
  }

  /** The microphone's recorder writes its output file, as a device's does. */
  @Implements(MediaRecorder::class)
  class RecordingMediaRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
      super.stop()
      // Writes 64 bytes holding 0 to 63 to the path the app set, after the shadow's own stop has
      // run.
      File(outputPath).writeBytes(ByteArray(64) { it.toByte() })
    }
  }
}
