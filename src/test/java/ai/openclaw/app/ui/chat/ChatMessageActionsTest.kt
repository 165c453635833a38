package ai.openclaw.app.ui.chat

import ai.openclaw.app.LaunchedApp
import ai.openclaw.app.awaitUntil
import ai.openclaw.app.chat.ChatOutboxStatus
import ai.openclaw.app.clickText
import ai.openclaw.app.currentChatComposerOwner
import ai.openclaw.app.semanticsRoots
import ai.openclaw.app.sendChat
import ai.openclaw.app.visibleTexts
import ai.openclaw.stub.gateway.StandInGateway
import ai.openclaw.stub.gateway.chat
import ai.openclaw.stub.gateway.talk
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

/** A message's actions (reply, rewind, fork, listen), sent attachments and the outbox rows, as a person uses them. */
@RunWith(RobolectricTestRunner::class)
class ChatMessageActionsTest {
  @get:Rule val app = LaunchedApp()
  private val gateway = StandInGateway().start()

  @After
  fun stop() = gateway.close()

  private val chat get() = app.runtime.chat
  private fun texts() = visibleTexts(app.activity)

  private fun sendAndAwaitReply(text: String) {
    app.sendChat(text)
    // The exchange counts as done only when no run is in flight and the newest message's first
    // part is the echo.
    awaitUntil { chat.inFlightRuns.value.isEmpty() && chat.messages.value.lastOrNull()?.content?.first()?.text == "You said: $text" }
  }

  /**
   * True when this node or any of its descendants shows exactly that text.
   */
  private fun SemanticsNode.shows(label: String): Boolean =
    config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true || children.any { it.shows(label) }

  /** The innermost clickable nodes showing [label], in layout order. */
  private fun SemanticsNode.buttons(label: String): List<SemanticsNode> =
    children.flatMap { it.buttons(label) }.ifEmpty { listOfNotNull(takeIf { SemanticsActions.OnClick in config && shows(label) }) }

  /** Taps the button [label] of the [message]th message on screen (each message has one). */
  private fun tap(label: String, message: Int) {
    // Needs more than message copies of the label so that the index exists; for example, message 1
    // needs two.
    awaitUntil { texts().count { it == label } > message }
    semanticsRoots(app.activity).flatMap { it.buttons(label) }[message].config[SemanticsActions.OnClick].action!!.invoke()
  }

  private fun sessionTexts(key: String) = gateway.chat.session(key).path().map { it.text }

  @Test
  fun replyQuotesTheMessageInTheComposer() {
    app.connectTo(gateway)
    sendAndAwaitReply("hello there")
    // Index 1 is the assistant's reply, the second message.
    tap("Reply", 1)
    val owner = app.viewModel.currentChatComposerOwner()!!
    // The quote puts > before the text and ends with a blank line, ready for the answer.
    awaitUntil { app.viewModel.chatComposerState.draft(owner) == "> You said: hello there\n\n" }
    app.viewModel.chatComposerState.setDraft(owner, app.viewModel.chatComposerState.draft(owner) + "why?")
    clickText(app.activity, "Send")
    // Two messages received: the first send and the quoted reply.
    awaitUntil { gateway.chat.received.size == 2 }
    assertEquals("> You said: hello there\n\nwhy?", gateway.chat.received.last().second)
  }

  @Test
  fun rewindGoesOnFromThatMessage() {
    app.connectTo(gateway)
    sendAndAwaitReply("one")
    sendAndAwaitReply("two")
    // The entry id of the first reply, which is the second message.
    val firstReply = chat.messages.value[1].entryId!!
    tap("Rewind to here", 1)
    awaitUntil { chat.messages.value.size == 2 && "You said: two" !in texts() }
    // The gateway's leaf for the session is moved back to that reply as well.
    assertEquals(firstReply, gateway.chat.session("main").leaf)
    sendAndAwaitReply("three")
    // Sending after a rewind starts a second branch from the reply, so the stored path now runs
    // through "three".
    awaitUntil { "Branch 2 of 2" in texts() }
    assertEquals(listOf("one", "You said: one", "three", "You said: three"), sessionTexts("main"))
  }

  @Test
  fun forkFromHereOpensTheForkUpToThatMessage() {
    app.connectTo(gateway)
    sendAndAwaitReply("one")
    sendAndAwaitReply("two")
    tap("Fork from here", 1)
    awaitUntil { chat.sessionKey.value.startsWith("fork-") && chat.messages.value.size == 2 && "You said: one" in texts() }
    assertEquals(listOf("one", "You said: one"), sessionTexts(chat.sessionKey.value))
    // The source session keeps all four entries.
    assertEquals(4, sessionTexts("main").size)
  }

  @Test
  fun listenReadsTheMessageAloudUntilTappedAgain() {
    // A long reading: it still plays when the second tap comes.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
    app.connectTo(gateway)
    sendAndAwaitReply("read this")
    tap("Listen", 1)
    awaitUntil { "Speaking…" in texts() }
    // The gateway's talk service received the reply's text to speak.
    assertEquals(listOf("You said: read this"), gateway.talk.spoken)
    // While speaking, only one Stop button shows, so it is index 0.
    tap("Stop", 0)
    // Both messages show Listen again and the speech state clears.
    awaitUntil { "Speaking…" !in texts() && texts().count { it == "Listen" } == 2 }
    assertEquals(null, app.runtime.messageSpeech.state.value)
  }

  @Test
  fun aSentMessageKeepsItsAttachments() {
    app.connectTo(gateway)
    // Slows the echo so the local copy can be seen before the transcript replaces it.
    gateway.chat.wordDelayMs = 500
    val owner = app.viewModel.currentChatComposerOwner()!!
    // Sets two pending attachments straight on the composer: a voice note and a PDF.
    app.viewModel.chatComposerState.setAttachments(owner, listOf(PendingAttachment("n1", "audio", "audio/mp4", "note.m4a", "AAAA"), PendingAttachment("d1", "document", "application/pdf", "invoice-march.pdf", "AAAA")))
    awaitUntil { "📎 note.m4a ✕" in texts() }
    clickText(app.activity, "Send")
    // The local copy (before the transcript comes) shows the voice note and the document, and so does the transcript.
    awaitUntil { chat.messages.value.singleOrNull()?.entryId == null && texts().containsAll(listOf("📎 note.m4a", "📎 invoice-march.pdf")) }
    awaitUntil { chat.inFlightRuns.value.isEmpty() && chat.messages.value.size == 2 && chat.messages.value[0].entryId != null }
    assertTrue(texts().containsAll(listOf("📎 note.m4a", "📎 invoice-march.pdf")))
    val parts = gateway.chat.session("main").path().first().parts!!
    // The stored message's parts hold the text first, then the attachments in order.
    assertEquals(listOf("text", "audio", "document"), parts.map { (it as JsonObject)["type"]!!.jsonPrimitive.content })
  }

  @Test
  fun eachSessionShowsItsOwnOutboxRowsAndErrorLineAndADeliveredRetryClearsItsError() {
    app.connectTo(gateway)
    // The next two sends are refused as busy, so the first try and the first retry fail and the
    // second retry goes through.
    gateway.chat.busySends = 2
    app.sendChat("first try")
    awaitUntil { chat.outboxItems.value.singleOrNull()?.status == ChatOutboxStatus.Failed && "Retry" in texts() }
    // The failed row's status and the chat's error line.
    awaitUntil { texts().count { it == "UNAVAILABLE: agent is busy" } == 2 }

    // Rows and error lines belong to their session: switching away hides them and switching back
    // restores them.
    app.viewModel.switchChatSession("other", null)
    assertTrue(chat.outboxItems.value.isEmpty())
    assertFalse("Retry" in texts() || "UNAVAILABLE: agent is busy" in texts())
    app.viewModel.switchChatSession("main", null)
    awaitUntil { "Retry" in texts() }
    clickText(app.activity, "Retry")
    // The first retry fails again and shows the same two lines.
    awaitUntil { texts().count { it == "UNAVAILABLE: agent is busy" } == 2 }
    clickText(app.activity, "Retry")
    awaitUntil { "You said: first try" in texts() && chat.outboxItems.value.isEmpty() }
    // The delivered retry removes both the row and the error line.
    assertFalse("UNAVAILABLE: agent is busy" in texts())
  }

  @Test
  fun aFailedSendsErrorLineGoesWithItsRow() {
    app.connectTo(gateway)
    // Only one refusal, so the single failed row is what Delete removes, taking its error line
    // with it.
    gateway.chat.busySends = 1
    app.sendChat("first try")
    awaitUntil { texts().count { it == "UNAVAILABLE: agent is busy" } == 2 }
    clickText(app.activity, "Delete")
    awaitUntil { "UNAVAILABLE: agent is busy" !in texts() }
  }
}
