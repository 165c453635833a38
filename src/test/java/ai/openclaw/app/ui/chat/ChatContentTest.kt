package ai.openclaw.app.ui.chat

import ai.openclaw.app.LaunchedApp
import ai.openclaw.app.awaitUntil
import ai.openclaw.app.clickText
import ai.openclaw.app.semanticsNodes
import ai.openclaw.app.visibleTexts
import ai.openclaw.stub.gateway.StandInChat
import ai.openclaw.stub.gateway.StandInGateway
import ai.openclaw.stub.gateway.chat
import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatContentTest {
  @get:Rule val app = LaunchedApp()
  private val gateway = StandInGateway(token = "content-token").start()

  @After
  fun stop() = gateway.close()

  /** Puts an assistant message with [text] or content [parts] into the stand-in's main session, then connects. */
  private fun showMessage(text: String = "", vararg parts: Map<String, Any>) {
    val session = gateway.chat.session("main")
    // Adding the entry and moving the leaf happen under the session's lock, so they form one step
    // for any other thread using the session.
    synchronized(session) {
      val json = parts.takeIf { it.isNotEmpty() }?.let { list ->
        JsonArray(list.map { part -> buildJsonObject { part.forEach { (k, v) -> put(k, if (v is Boolean) JsonPrimitive(v) else JsonPrimitive(v.toString())) } } })
      }
      // The entry's parent is the current leaf, so it extends the main branch. With no parts, json
      // is null rather than an empty array.
      val entry = StandInChat.Entry(UUID.randomUUID().toString(), session.leaf, "assistant", text, System.currentTimeMillis(), null, null, json)
      session.entries[entry.id] = entry
      session.leaf = entry.id
    }
    app.connectTo(gateway)
  }

  private fun describedBy(description: String) =
    semanticsNodes(app.activity).any { node -> node.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true }

  @Test
  fun fencedKotlinBlockShowsColouredTokensAndLineNumbers() {
    val code = "val answer = 42 // the answer\nfun name() = \"claw\"\nreturn"
    showMessage("Here it is:\n```kotlin\n$code\n```")
    // Three code lines give the gutter 1, 2 and 3 as a single text.
    awaitUntil { "1\n2\n3" in visibleTexts(app.activity) }
    // The code is shown as one text whose span styles carry the colours.
    val shown = semanticsNodes(app.activity).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.single { it.text == code }
    fun colorOf(token: String): Color {
      val start = code.indexOf(token)
      // The span must cover exactly the token's first occurrence; single throws if no span or
      // several spans do.
      return shown.spanStyles.single { it.start == start && it.end == start + token.length }.item.color
    }
    assertEquals(colorOf("val"), colorOf("fun"))
    assertEquals(colorOf("val"), colorOf("return"))
    val kinds = listOf(colorOf("val"), colorOf("42"), colorOf("// the answer"), colorOf("\"claw\""))
    // Keyword, number, comment and string each get a different colour.
    assertEquals(4, kinds.toSet().size)
    assertTrue("Here it is:" in visibleTexts(app.activity))
  }

  @Test
  fun latexAndMermaidBlocksShow() {
    showMessage("$$\n\\frac{a}{b}\n$$\n```mermaid\ngraph TD; A-->B\n```")
    // Both blocks are expected to expose their source as a content description.
    awaitUntil { describedBy("\\frac{a}{b}") && describedBy("graph TD; A-->B") }
  }

  @Test
  fun imageArtifactFromTheGatewayShows() {
    // A blank 4 by 4 PNG, stored as media under the main session.
    val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    val path = gateway.putMedia("main", "main", png, "image/png")
    showMessage("", mapOf("type" to "image", "url" to path, "alt" to "the chart"))
    // The part's alt text becomes the image's content description.
    awaitUntil { describedBy("the chart") }
  }

  /** A tenth of a second of silent 8 kHz 8-bit mono PCM, as a WAV file. */
  private fun silentWav(): ByteArray {
    // 800 one-byte samples at 8000 Hz last a tenth of a second.
    val samples = 800
    val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
      .put("RIFF".toByteArray()).putInt(36 + samples).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
      .putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(samples)
    // 8-bit WAV samples are unsigned, so 0x80 is the midpoint, which is silence.
    return header.array() + ByteArray(samples) { 0x80.toByte() }
  }

  private fun clickPlay(index: Int) {
    // Picks the [index]th Play label in semantics order; the click goes to its nearest ancestor
    // with a click action.
    val node = semanticsNodes(app.activity).filter { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Play" } == true }[index]
    generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
  }

  @Test
  fun audioArtifactPlaysAndASecondCardTakesTheClaim() {
    val first = gateway.putMedia("main", "main", silentWav(), "audio/wav")
    val second = gateway.putMedia("main", "main", silentWav(), "audio/wav")
    showMessage("", mapOf("type" to "audio", "url" to first, "alt" to "first note"), mapOf("type" to "audio", "url" to second, "alt" to "second note"))
    awaitUntil { visibleTexts(app.activity).count { it == "Play" } == 2 }
    clickPlay(0)
    // The arbiter exposes the one player that holds playback.
    awaitUntil { ChatMediaPlaybackArbiter.active != null }
    val firstPlayer = ChatMediaPlaybackArbiter.active!!
    assertEquals(true, firstPlayer.playWhenReady)
    clickPlay(1)
    // Playing the second card replaces the active player with a different instance, which must
    // also be set to play.
    awaitUntil { ChatMediaPlaybackArbiter.active.let { it != null && it !== firstPlayer } }
    assertEquals(true, ChatMediaPlaybackArbiter.active!!.playWhenReady)
  }

  @Test
  fun toolResultRowShowsItsOutcome() {
    showMessage("", mapOf("type" to "toolResult", "toolCallId" to "t1", "name" to "read", "detail" to "notes.txt", "result" to "a\nb\nc"),
      mapOf("type" to "toolResult", "toolCallId" to "t2", "name" to "bash", "result" to "permission denied", "isError" to true))
    // A read of a three-line result is summarised by its line count.
    awaitUntil { "Read 3 lines" in visibleTexts(app.activity) }
    assertTrue("Failed: permission denied" in visibleTexts(app.activity))
    // The output stays hidden until its row is clicked.
    assertFalse("a\nb\nc" in visibleTexts(app.activity))
    clickText(app.activity, "Read 3 lines")
    awaitUntil { "a\nb\nc" in visibleTexts(app.activity) }
  }
}
