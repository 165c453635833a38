package ai.openclaw.app.voice

import ai.openclaw.app.LaunchedApp
import ai.openclaw.app.NodeForegroundService
import ai.openclaw.app.VoiceCaptureMode
import ai.openclaw.app.awaitUntil
import ai.openclaw.app.selectWearAgent
import ai.openclaw.app.clickText
import ai.openclaw.app.settleCompose
import ai.openclaw.app.visibleTexts
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import ai.openclaw.app.i18n.resolveNativeText
import ai.openclaw.stub.gateway.StandInGateway
import ai.openclaw.stub.gateway.chat
import ai.openclaw.stub.gateway.standInReply
import ai.openclaw.stub.gateway.standInTranscript
import ai.openclaw.stub.gateway.talk
import ai.openclaw.app.chat.VOICE_NOTE_MIME_TYPE
import ai.openclaw.app.chat.VoiceNoteRecorderController
import ai.openclaw.app.chat.VoiceNoteRecorderState
import ai.openclaw.app.chat.VoiceNoteRecording
import ai.openclaw.app.ui.chat.ChatDictationController
import java.time.Duration
import org.robolectric.shadows.ShadowSystemClock
import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class TalkModeTest {
  private val gateway = StandInGateway().start()

  @get:Rule val app = LaunchedApp()

  @Before
  fun setUp() {
    // The record permission is granted before connecting; one test takes it back to see the
    // missing-microphone message.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // The microphone hears a steady tone.
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        // Every read fills the requested range with one fixed byte and reports all of it as read,
        // so relays always have audio to count.
        audioData.fill(0x21, offsetInBytes, offsetInBytes + sizeInBytes)
        return sizeInBytes
      }
    })
    app.connectTo(gateway)
  }

  @After
  fun tearDown() {
    // Capture is turned off before the gateway closes, so no voice mode stays set when the test
    // ends.
    app.runtime.setVoiceCaptureMode(VoiceCaptureMode.Off)
    gateway.close()
  }

  @Test
  fun talkModeTurnsOnAndOff() {
    val application = shadowOf(app.activity.application)
    // The Start Talk control is in the sidebar, so the sidebar is opened first; click then finds
    // the control by its exact text.
    clickText(app.activity, "Open sidebar")
    click("Start Talk")
    awaitUntil { visibleTexts(app.activity).containsAll(listOf("Listening", "End Talk")) }
    assertEquals(VoiceCaptureMode.TalkMode, app.runtime.voiceCaptureMode.value)
    // Starting Talk starts the foreground service, and ending it stops that same service.
    assertEquals(NodeForegroundService::class.java.name, application.nextStartedService.component?.className)

    click("End Talk")
    awaitUntil { gateway.talk.sessions.single().closed }
    awaitUntil { visibleTexts(app.activity).containsAll(listOf("Off", "Start Talk")) }
    assertEquals(NodeForegroundService::class.java.name, application.nextStoppedService.component?.className)
  }

  @Test
  fun pushToTalkSendsTheRecognizedTranscriptAndACancelSendsNothing() {
    val talk = app.runtime.talkMode
    // beginPushToTalk suspends, so it runs on the runtime scope while the main looper turns.
    app.runtime.scope.launchAndAwait { talk.beginPushToTalk(autoStop = false) }
    val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    recognizer.triggerOnPartialResults(recognized("turn on"))
    // The end is requested before the final results arrive. The partial "turn on" is replaced by
    // the full result, which is returned as completed and sent to chat.
    val stop = app.runtime.scope.async { talk.endPushToTalk() }
    recognizer.triggerOnResults(recognized("turn on the lights"))
    awaitUntil { stop.isCompleted }
    val payload = runBlocking { stop.await() }
    assertEquals("turn on the lights" to "completed", payload.transcript to payload.status)
    awaitUntil { gateway.chat.received.map { it.second } == listOf("turn on the lights") }

    app.runtime.scope.launchAndAwait { talk.beginPushToTalk(autoStop = false) }
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(recognized("never mind"))
    // A cancel reports cancelled, clears the active flag and sends nothing, so the gateway still
    // holds only the first transcript.
    val cancelled = app.runtime.scope.launchAndAwait { talk.cancelPushToTalk() }
    assertEquals("cancelled", cancelled.status)
    assertFalse(talk.pushToTalkActive.value)
    assertEquals(listOf("turn on the lights"), gateway.chat.received.map { it.second })
  }

  @Test
  fun gatewayPushToTalkCommandsDriveACaptureAndAStaleStartIsRefused() {
    val start = gateway.invokeNode("talk.ptt.start", null)
    awaitUntil { start.isDone }
    // The start answer's payloadJSON carries a captureId; the stop answer must return the same id
    // along with the segment transcript.
    val captureId = payload(start.get())["captureId"]!!.jsonPrimitive.content
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnSegmentResults(recognized("what is the weather"))
    val stop = gateway.invokeNode("talk.ptt.stop", null)
    awaitUntil { app.runtime.talkMode.pushToTalkActive.value.not() }
    awaitUntil { stop.isDone }
    val stopped = payload(stop.get())
    assertEquals(captureId, stopped["captureId"]!!.jsonPrimitive.content)
    assertEquals("what is the weather", stopped["transcript"]!!.jsonPrimitive.content)

    // A start that waits while the microphone changes owner is refused.
    runBlocking { app.runtime.voiceCapturePreparationMutex.lock() }
    val epoch = app.runtime.talkPttCommandEpoch.get()
    val stale = gateway.invokeNode("talk.ptt.start", null)
    awaitUntil { app.runtime.talkPttCommandEpoch.get() > epoch }
    app.runtime.setVoiceCaptureMode(VoiceCaptureMode.Off)
    app.runtime.voiceCapturePreparationMutex.unlock()
    awaitUntil { stale.isDone }
    assertFalse(stale.get()["ok"]!!.jsonPrimitive.content.toBoolean())
    assertEquals("STALE_COMMAND", stale.get()["error"]!!.jsonObject["code"]!!.jsonPrimitive.content)
    assertFalse(app.runtime.talkMode.pushToTalkActive.value)
  }

  @Test
  fun realtimeTalkRelaysCapturedAudioUntilStopped() {
    app.runtime.talkMode.setEnabled(true)
    // Realtime Talk opens one session with realtime mode, gateway relay and the agent-consult
    // brain, and relays microphone bytes until it is disabled.
    awaitUntil { gateway.talk.sessions.firstOrNull()?.audioBytes?.get()?.let { it > 0 } == true }
    val session = gateway.talk.sessions.single()
    assertEquals(listOf("realtime", "gateway-relay", "agent-consult"), listOf("mode", "transport", "brain").map { session.params[it]!!.jsonPrimitive.content })
    app.runtime.talkMode.setEnabled(false)
    awaitUntil { session.closed }
    val relayed = session.audioBytes.get()
    // The relayed total must be a whole number of two-byte units.
    assertTrue(relayed % 2 == 0L)
  }

  @Test
  fun theVoiceChangesMidCall() {
    val talk = app.runtime.talkMode
    talk.setEnabled(true)
    awaitUntil { talk.isListening.value }
    val first = gateway.talk.sessions.single()
    // A voice change for the open session closes it and opens a second one carrying the new voice
    // and change id. The completion names the change, the new session and the outcome applied, and
    // listening resumes.
    gateway.emit("talk.voice.change", buildJsonObject {
      put("changeId", JsonPrimitive("change-1"))
      put("voice", JsonPrimitive("verse"))
      put("sessionId", JsonPrimitive(first.id))
    })
    awaitUntil { gateway.talk.voiceCompletions.isNotEmpty() }
    val second = gateway.talk.sessions.last()
    assertTrue(first.closed)
    assertEquals(listOf("verse", "change-1"), listOf("voice", "voiceChangeId").map { second.params[it]!!.jsonPrimitive.content })
    val completion = gateway.talk.voiceCompletions.single()
    assertEquals(listOf("change-1", second.id, "applied"), listOf("changeId", "voiceSessionId", "outcome").map { completion[it]!!.jsonPrimitive.content })
    awaitUntil { second.audioBytes.get() > 0 && talk.status.value.resolveNativeText() == "Listening" }
  }

  @Test
  fun aRealtimeAgentToolCallIsAnsweredFromTheChatCompletion() {
    app.runtime.talkMode.setEnabled(true)
    awaitUntil { app.runtime.talkMode.isListening.value }
    gateway.emit("talk.event", buildJsonObject {
      put("sessionId", JsonPrimitive(gateway.talk.sessions.single().id))
      put("type", JsonPrimitive("toolCall"))
      put("callId", JsonPrimitive("call-1"))
      put("arguments", buildJsonObject { put("question", JsonPrimitive("what time is it")) })
    })
    awaitUntil { gateway.talk.toolResults.isNotEmpty() }
    val result = gateway.talk.toolResults.single()
    assertEquals("call-1", result["callId"]!!.jsonPrimitive.content)
    assertEquals(standInReply("what time is it"), result["result"]!!.jsonObject["text"]!!.jsonPrimitive.content)
    assertEquals(listOf("what time is it"), gateway.chat.received.map { it.second })
  }

  @Test
  fun aSpokenReplyPausesTheMicWhileItPlays() {
    // Each spoken reply reports 400 ms of media, so playback ends soon. While it plays the mic is
    // paused. Afterwards the conversation holds the user turn, then the assistant turn.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
    val mic = app.runtime.micCapture
    app.runtime.setVoiceCaptureMode(VoiceCaptureMode.ManualMic)
    awaitUntil { mic.isListening.value }
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(recognized("tell me a joke"))
    awaitUntil { app.runtime.talkMode.isSpeaking.value }
    assertFalse(mic.isListening.value)
    assertEquals(listOf(standInReply("tell me a joke")), gateway.talk.spoken)
    awaitUntil { !app.runtime.talkMode.isSpeaking.value && mic.isListening.value }
    assertEquals(
      listOf(VoiceConversationRole.User to "tell me a joke", VoiceConversationRole.Assistant to standInReply("tell me a joke")),
      mic.conversation.value.map { it.role to it.text },
    )
  }

  @Test
  fun aWakeWordSendsItsCommandWhileNoMessageIsReadAloud() {
    val wake = app.runtime.voiceWakeManager
    wake.setEnabled(true)
    awaitUntil { wake.isListening.value }
    // A long message: it is still read when the test goes on.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
    app.runtime.messageSpeech.toggle("message-1", "read me aloud")
    awaitUntil { !wake.isListening.value }
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(recognized("openclaw turn off the lights"))
    app.runtime.messageSpeech.stop()
    awaitUntil { wake.isListening.value }
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(recognized("OpenClaw, turn on the lights"))
    awaitUntil { gateway.chat.received.map { it.second }.isNotEmpty() }
    assertEquals(listOf("turn on the lights"), gateway.chat.received.map { it.second })
  }

  @Test
  fun dictationOpensATranscriptionSessionAndReturnsItsTranscript() {
    val dictation = ChatDictationController(app.runtime)
    val result = app.runtime.scope.async { dictation.start() }
    awaitUntil { gateway.talk.sessions.firstOrNull()?.audioBytes?.get()?.let { it > 0 } == true }
    val session = gateway.talk.sessions.single()
    assertEquals(listOf("transcription", "gateway-relay", "none"), listOf("mode", "transport", "brain").map { session.params[it]!!.jsonPrimitive.content })
    dictation.stop()
    awaitUntil { result.isCompleted }
    assertTrue(session.closed)
    assertEquals(standInTranscript(session.audioBytes.get()), runBlocking { result.await() })
  }

  @Test
  fun aRecordedVoiceNoteIsHandedOverToAttach() {
    val attached = mutableListOf<VoiceNoteRecording>()
    val recorder = VoiceNoteRecorderController(app.activity, onRecorded = { attached += it })
    // start returns true once recording. Advancing the shadow clock by three seconds makes the
    // finished note at least 3000 ms long. It is handed to onRecorded with its authorization id
    // and MIME type, and the recorder returns to Idle.
    assertTrue(app.runtime.scope.launchAndAwait { recorder.start("media-1", onCancelled = {}) })
    assertTrue(recorder.state.value is VoiceNoteRecorderState.Recording)
    ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
    recorder.finish()
    val note = attached.single()
    assertEquals(listOf("media-1", VOICE_NOTE_MIME_TYPE), listOf(note.authorizationId, note.mimeType))
    assertTrue(note.durationMs >= 3_000L)
    assertEquals(VoiceNoteRecorderState.Idle, recorder.state.value)
  }

  @Test
  fun theNodeDeclaresThePushToTalkCommandsWhenItConnects() {
    // The node client's connect params must list all four talk.ptt commands.
    val node = gateway.clients.single { it.role == "node" }
    val declared = node.connectParams!!["commands"]!!.jsonArray.map { it.jsonPrimitive.content }
    assertTrue(declared.containsAll(listOf("talk.ptt.start", "talk.ptt.stop", "talk.ptt.once", "talk.ptt.cancel")))
  }

  @Test
  fun aGatewayPushToTalkTurnAndItsReplyShowInTheChatOfTheWatchsAgent() {
    // Agents must be known before the research agent can be selected; the once command then starts
    // a capture, and both the turn and its reply appear on screen.
    awaitUntil { app.runtime.gatewayAgents.value.isNotEmpty() }
    assertTrue(app.runtime.selectWearAgent("research"))
    val once = gateway.invokeNode("talk.ptt.once", null)
    awaitUntil { app.runtime.talkMode.pushToTalkActive.value }
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(recognized("what is on my calendar"))
    awaitUntil { once.isDone }
    awaitUntil { visibleTexts(app.activity).containsAll(listOf("what is on my calendar", standInReply("what is on my calendar"))) }
  }

  @Test
  fun startingTalkAgainClearsTheMissingMicrophoneMessage() {
    // With the permission denied, Start Talk shows the message; granting the permission and
    // starting again must clear it.
    shadowOf(app.activity.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
    clickText(app.activity, "Open sidebar")
    click("Start Talk")
    awaitUntil { "Microphone permission is required." in visibleTexts(app.activity) }
    shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    click("Start Talk")
    awaitUntil { "End Talk" in visibleTexts(app.activity) }
    assertFalse("Microphone permission is required." in visibleTexts(app.activity))
  }

  /** Clicks the screen's element that shows [text]. */
  private fun click(text: String) {
    // Compose is settled first so that the semantics tree reflects pending changes.
    settleCompose()
    fun SemanticsNode.shows(): Boolean =
      config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true || children.any { it.shows() }
    // find searches children first, so the deepest clickable node showing the text wins over its
    // clickable ancestors. shows matches the exact text in the node or in any descendant.
    fun SemanticsNode.find(): SemanticsNode? =
      children.firstNotNullOfOrNull { it.find() } ?: takeIf { config.contains(SemanticsActions.OnClick) && shows() }
    fun View.composeRoot(): ViewRootForTest? =
      this as? ViewRootForTest ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).composeRoot() } }
    // The compose root is the first ViewRootForTest found depth-first under the decor view; its
    // unmerged tree keeps each node's own text and actions.
    val root = app.activity.window.decorView.composeRoot()!!.semanticsOwner.unmergedRootSemanticsNode
    root.find()!!.config[SemanticsActions.OnClick].action!!.invoke()
  }

  /**
   * Builds the Bundle a recognizer hands to its listener, holding the one text as the results
   * list.
   */
  private fun recognized(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

  /**
   * Node command answers carry their payload as a JSON string under payloadJSON, which is parsed
   * here into an object.
   */
  private fun payload(result: JsonObject): JsonObject = Json.parseToJsonElement(result["payloadJSON"]!!.jsonPrimitive.content).jsonObject
}

/** Runs [block] on the scope while the main looper runs, and returns its result. */
internal fun <T> kotlinx.coroutines.CoroutineScope.launchAndAwait(block: suspend () -> T): T {
  // awaitUntil polls while the looper runs, so the coroutine can progress on the main thread;
  // runBlocking only fetches the already finished result.
  val job = async { block() }
  awaitUntil { job.isCompleted }
  return runBlocking { job.await() }
}
