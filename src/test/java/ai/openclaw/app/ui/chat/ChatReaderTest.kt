package ai.openclaw.app.ui.chat

import ai.openclaw.app.LaunchedApp
import ai.openclaw.app.awaitUntil
import ai.openclaw.app.clickText
import ai.openclaw.app.currentChatComposerOwner
import ai.openclaw.app.semanticsNodes
import ai.openclaw.app.settleCompose
import ai.openclaw.app.visibleTexts
import ai.openclaw.stub.gateway.StandInGateway
import ai.openclaw.stub.gateway.chat
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.ScrollAxisRange
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat timeline's reader: following the stream, pausing for a code block, showing what was sent. */
@RunWith(RobolectricTestRunner::class)
class ChatReaderTest {
  @get:Rule val app = LaunchedApp()
  private val gateway = StandInGateway().start()

  @After
  fun stop() = gateway.close()

  private val chat get() = app.runtime.chat
  private fun texts() = visibleTexts(app.activity)

  private fun SemanticsNode.shows(prefix: String): Boolean =
    config.getOrNull(SemanticsProperties.Text)?.any { it.text.startsWith(prefix) } == true || children.any { it.shows(prefix) }

  /** The vertical scroller on screen that shows [prefix] and not [without]. */
  private fun scroller(prefix: String, without: String): Pair<SemanticsNode, ScrollAxisRange> =
    semanticsNodes(app.activity).firstNotNullOf { node ->
      node.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.takeIf { node.shows(prefix) && !node.shows(without) }?.let { node to it }
    }

  private fun timeline() = scroller("You said", without = "\u0000")
  private fun codeBlock() = scroller("val line1 ", without = "You said")
  private fun ScrollAxisRange.atEnd() = value() >= maxValue()

  @Test
  fun followsTheStreamPausesWhileACodeBlockIsDraggedAndShowsTheSentMessage() {
    gateway.chat.wordDelayMs = 0
    app.connectTo(gateway)
    runBlocking { chat.sendMessage((1..30).joinToString("\n") { "filler line $it" }) }
    // The stand-in answers runs side by side: the code reply must come last.
    awaitUntil { chat.inFlightRuns.value.isEmpty() && chat.messages.value.lastOrNull()?.content?.singleOrNull()?.text?.startsWith("You said: filler") == true }
    runBlocking { chat.sendMessage("code:\n```\n" + (1..30).joinToString("\n") { "val line$it = $it" } + "\n```") }
    // Following the stream, the reply's long code block shows its last lines.
    awaitUntil { "You said: code:" in texts() && chat.inFlightRuns.value.isEmpty() && codeBlock().second.let { it.maxValue() > 0f && it.atEnd() } }

    // The person drags the code block back toward its start: the reader pauses, so a new reply stays below.
    val center = codeBlock().first.boundsInWindow.center
    val downAt = SystemClock.uptimeMillis()
    fun touch(action: Int, dy: Float) {
      app.activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), action, center.x, center.y + dy, 0))
      settleCompose()
    }
    touch(MotionEvent.ACTION_DOWN, 0f)
    (1..10).forEach { touch(MotionEvent.ACTION_MOVE, it * 15f) }
    touch(MotionEvent.ACTION_UP, 150f)
    assertFalse(codeBlock().second.atEnd())
    runBlocking { chat.sendMessage("from elsewhere") }
    awaitUntil { chat.inFlightRuns.value.isEmpty() && chat.messages.value.last().content.single().text == "You said: from elsewhere" }
    settleCompose()
    assertFalse(timeline().second.atEnd() || "You said: from elsewhere" in texts())

    // Sending from the composer brings the sent message into view, and the reader follows its reply.
    app.viewModel.chatComposerState.setDraft(app.viewModel.currentChatComposerOwner()!!, "back to you")
    clickText(app.activity, "Send")
    awaitUntil { "You said: back to you" in texts() }
  }
}
