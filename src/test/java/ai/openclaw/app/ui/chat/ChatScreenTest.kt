package ai.openclaw.app.ui.chat

import ai.openclaw.app.LaunchedApp
import ai.openclaw.app.MAX_PENDING_CHAT_SHARES
import ai.openclaw.app.abortChat
import ai.openclaw.app.acceptChatShare
import ai.openclaw.app.awaitUntil
import ai.openclaw.app.clickText
import ai.openclaw.app.currentChatComposerOwner
import ai.openclaw.app.requestAssistantAutoSend
import ai.openclaw.app.semanticsNodes
import ai.openclaw.app.sendChat
import ai.openclaw.app.setChatModel
import ai.openclaw.app.toggleChatReaction
import ai.openclaw.app.visibleTexts
import ai.openclaw.app.chat.ChatOutboxStatus
import ai.openclaw.stub.gateway.StandInGateway
import ai.openclaw.stub.gateway.StandInChat
import ai.openclaw.stub.gateway.chat
import ai.openclaw.stub.gateway.providerAuth
import ai.openclaw.stub.gateway.questions
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import ai.openclaw.app.ui.image.SafeWebFetcher
import ai.openclaw.app.ui.image.safePublicHttpClient
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Base64
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Dns
import okio.Buffer
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
  @get:Rule val app = LaunchedApp()
  private val gateway = StandInGateway(token = "chat-token").start()

  @After
  fun stop() = gateway.close()

  private companion object {
    // Base64 text that the local site decodes and serves, typed image/png, as the body of every
    // favicon response.
    const val PNG_1X1 = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="
  }

  private val chat get() = app.runtime.chat
  private fun texts() = visibleTexts(app.activity)

  /**
   * Both conditions are needed: the empty run list says no run is in flight, and the echoed text
   * says this message's reply is the last one stored.
   */
  private fun sendAndAwaitReply(text: String) {
    app.sendChat(text)
    awaitUntil { chat.inFlightRuns.value.isEmpty() && chat.messages.value.lastOrNull()?.content?.single()?.text == "You said: $text" }
  }

  @Test
  fun sendsAMessageAndShowsTheStreamedReply() {
    app.connectTo(gateway)
    app.sendChat("hello there")
    awaitUntil { "You said: hello there" in texts() }
    awaitUntil { chat.messages.value.map { it.role } == listOf("user", "assistant") }
  }

  @Test
  fun deliversAMessageWrittenOfflineAfterReconnecting() {
    app.connectTo(gateway)
    app.runtime.disconnect()
    // The send below must wait until the view model sees the link down, so that it lands in the
    // outbox rather than on the gateway.
    awaitUntil { !app.viewModel.gatewayConnection.value.isConnected }
    app.sendChat("sent while away")
    // Exactly one queued item and nothing received by the gateway show that the message is held
    // locally.
    awaitUntil { chat.outboxItems.value.singleOrNull()?.status == ChatOutboxStatus.Queued }
    assertTrue(gateway.chat.received.isEmpty())

    // Reconnecting flushes the outbox: the gateway then gets the one message for the main session,
    // and the outbox empties.
    app.viewModel.refreshGatewayConnection()
    awaitUntil { "You said: sent while away" in texts() }
    assertEquals(listOf("main" to "sent while away"), gateway.chat.received)
    awaitUntil { chat.outboxItems.value.isEmpty() }
  }

  @Test
  fun aReplyThatEndsBeforeItsSendIsAnsweredEndsItsRun() {
    // Instant replies often end (their `final` event handled) before the app handles the `chat.send` answer.
    gateway.chat.wordDelayMs = 0
    app.connectTo(gateway)
    // Twenty rounds give the race between the final event and the send answer many chances to
    // happen. Each round waits up to 10 seconds for its run to clear and its echo to come last.
    repeat(20) { i ->
      runBlocking { chat.sendMessage("quick $i") }
      awaitUntil(10_000) { chat.inFlightRuns.value.isEmpty() && chat.messages.value.lastOrNull()?.content?.single()?.text == "You said: quick $i" }
    }
  }

  @Test
  fun stopsARunningReply() {
    app.connectTo(gateway)
    // At 150 ms per word, the 40 words keep the reply streaming for seconds, so Stop can be
    // pressed mid-stream.
    gateway.chat.wordDelayMs = 150
    val words = (1..40).joinToString(" ") { "word$it" }
    app.sendChat(words)
    awaitUntil { chat.streamingText.value?.startsWith("You said: word1") == true && "Stop" in texts() }
    app.viewModel.abortChat()
    awaitUntil { chat.inFlightRuns.value.isEmpty() && chat.messages.value.size == 2 }
    val stopped = chat.messages.value.last().content.single().text!!
    // The kept reply starts with the echo prefix but is not the full echo, so it was cut short;
    // the reply itself is the failure message.
    assertTrue(stopped, stopped.startsWith("You said:") && stopped != "You said: $words")
  }

  @Test
  fun switchesTheSessionBranch() {
    app.connectTo(gateway)
    sendAndAwaitReply("one")
    sendAndAwaitReply("two")
    // Going on from the first reply starts a second branch.
    val firstReply = chat.messages.value[1].entryId!!
    // switchSessionBranch suspends, so it runs on the view model's scope while awaitUntil polls.
    // Going back to the first reply leaves two messages shown.
    app.viewModel.viewModelScope.launch { chat.switchSessionBranch(firstReply) }
    awaitUntil { chat.messages.value.size == 2 }
    sendAndAwaitReply("three")
    awaitUntil { chat.branches.value.size == 2 && "Branch 2 of 2" in texts() }

    val picker = ChatModelPickerSessionOwner()
    // The branch opening is built from the picker opened for the current composer owner and from
    // the chat's selection generation. It is then passed to chatBranchSwitch together with the
    // other branch's leaf.
    val opening = ChatBranchOpening(picker.open(app.viewModel.currentChatComposerOwner()!!), chat.selectionGeneration)
    // Exactly one branch is not active, the one ending in "two"; switching to it must show that
    // reply and hide "three".
    val other = chat.branches.value.single { !it.active }
    assertEquals("two", other.headline)
    app.viewModel.viewModelScope.launch { chatBranchSwitch(opening, picker, app.viewModel, other.leafEntryId) }
    awaitUntil { "You said: two" in texts() }
    assertFalse("You said: three" in texts())
  }

  @Test
  fun reactsToAMessageAndTakesTheReactionBack() {
    app.connectTo(gateway)
    sendAndAwaitReply("react to me")
    val reply = chat.messages.value.last().entryId!!
    // Before any reaction, the reply offers "+👍". A first toggle shows a count of one marked as
    // the user's own and stores one reactor on the gateway; a second toggle removes it from both.
    awaitUntil { "+👍" in texts() }
    app.viewModel.toggleChatReaction(reply, "👍")
    awaitUntil { "👍 1 ✓" in texts() }
    assertEquals(1, gateway.chat.session("main").reactions[reply]?.get("👍")?.size)

    app.viewModel.toggleChatReaction(reply, "👍")
    awaitUntil { chat.reactions.value[reply].isNullOrEmpty() && "👍 1 ✓" !in texts() }
    assertTrue(gateway.chat.session("main").reactions[reply].isNullOrEmpty())
  }

  @Test
  fun changesTheSessionModel() {
    app.connectTo(gateway)
    // The session starts on the small echo model; choosing the large one must update both the
    // label and the gateway's session record.
    awaitUntil { "Echo Small" in texts() }
    app.viewModel.setChatModel("standin/echo-large")
    awaitUntil { "Echo Large" in texts() }
    assertEquals("standin/echo-large", gateway.chat.session("main").model)
  }

  @Test
  fun takesSharedTextAndImageIntoTheComposerAndRefusesTheSeventeenthShare() {
    app.connectTo(gateway)
    // Four bytes are enough because the share only has to name a readable file.
    val image = File(app.activity.cacheDir, "shot.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
    // The text share fills the draft, and the image share adds one attachment, shown as a chip
    // with its file name.
    app.controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"))
    app.controller.newIntent(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)))
    val owner = app.viewModel.currentChatComposerOwner()!!
    // The shell composes the chat pane as it lays out, which Robolectric does only when texts() asks.
    awaitUntil { "📎 shot.png ✕" in texts() && app.viewModel.chatComposerState.attachments(owner).size == 1 }
    assertEquals("look at this", app.viewModel.chatComposerState.draft(owner))
    app.viewModel.sendChat(owner)
    awaitUntil { "You said: look at this (with shot.png)" in texts() }

    // While the chat is not shown, shares wait for it, up to the queue's capacity.
    app.runtime.disconnect()
    awaitUntil { !app.viewModel.gatewayConnection.value.isConnected }
    val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "more")
    // Each share is accepted until the queue holds MAX_PENDING_CHAT_SHARES items; one more is
    // refused, and the queue size stays at that cap.
    repeat(MAX_PENDING_CHAT_SHARES) { assertTrue(app.viewModel.acceptChatShare(share)) }
    assertFalse(app.viewModel.acceptChatShare(share))
    assertEquals(MAX_PENDING_CHAT_SHARES, app.viewModel.chatShareQueue.queued.value.size)
  }

  @Test
  fun aRefusedPromptReturnsToTheComposer() {
    app.connectTo(gateway)
    app.runtime.disconnect()
    awaitUntil { !app.viewModel.gatewayConnection.value.isConnected }
    // Fifty offline messages sit in the outbox when the auto-send is requested. The prompt then
    // returns to the composer ahead of the existing draft, separated by a blank line, and the
    // pending auto-send is cleared.
    runBlocking { repeat(50) { chat.sendMessage("queued $it") } }
    val owner = app.viewModel.currentChatComposerOwner()!!
    app.viewModel.chatComposerState.setDraft(owner, "my notes")
    app.viewModel.requestAssistantAutoSend("summarize my day")
    awaitUntil { app.viewModel.chatComposerState.draft(owner) == "summarize my day\n\nmy notes" }
    assertEquals(null, app.viewModel.pendingAssistantAutoSend)
  }

  @Test
  @Config(qualifiers = "w411dp-h1600dp")
  fun collapsesALongMessageAndOpensItInFull() {
    app.connectTo(gateway)
    // Thirty lines joined by newlines make a message that collapsedPreview shortens, so the
    // preview and Show more appear while the full text does not.
    val long = (1..30).joinToString("\n") { "line $it" }
    sendAndAwaitReply(long)
    val preview = ChatUserMessageDisclosurePolicy.collapsedPreview(long)!!
    awaitUntil { preview in texts() && "Show more" in texts() }
    assertFalse(long in texts())
    // Opening it reads the message in full from the gateway.
    val full = "$long\nline 31"
    val session = gateway.chat.session("main")
    // The stored user entry is rewritten while holding the session's monitor. It keeps its id,
    // parent, role, time, run and idempotency key and gains only a thirty-first line, so seeing
    // that line proves the full text came from the gateway.
    synchronized(session) {
      val sent = session.path().first { it.role == "user" }
      session.entries[sent.id] = StandInChat.Entry(sent.id, sent.parentId, sent.role, full, sent.timestampMs, sent.runId, sent.idempotencyKey)
    }
    clickText(app.activity, "Show more")
    awaitUntil { full in texts() && "Show less" in texts() }
  }

  @Test
  fun showsTheLinksAReplyCitesWithTheirFavicons() {
    // docs.example.com stands for a public site (the test's DNS points it at a local server); other names resolve to nothing.
    val site = MockWebServer()
    site.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) =
        MockResponse.Builder().addHeader("Content-Type", "image/png").body(Buffer().write(Base64.getDecoder().decode(PNG_1X1))).build()
    }
    site.start()
    // Only docs.example.com resolves, to loopback where the site listens; any other name throws
    // UnknownHostException. The fetcher keeps safePublicHttpClient's other settings and swaps only
    // the resolver.
    val dns = Dns { host -> if (host == "docs.example.com") listOf(InetAddress.getLoopbackAddress()) else throw UnknownHostException(host) }
    app.viewModel.nodeApp.sourceFaviconFetcher = SafeWebFetcher(safePublicHttpClient.newBuilder().dns(dns).build())
    app.connectTo(gateway)
    // A relative link resolves against the gateway, whose (loopback) address gets no favicon.
    sendAndAwaitReply("see https://example.org/a and [the docs](http://docs.example.com:${site.port}/x) and [the guide](/guide)")
    // The three links give one sources line listing their hosts in this order, and that line must
    // appear exactly twice on screen.
    awaitUntil { texts().count { it == "Sources: docs.example.com · ${gateway.host} · example.org" } == 2 }
    fun favicons() = semanticsNodes(app.activity).mapNotNull { it.config.getOrNull(SemanticsProperties.ContentDescription)?.singleOrNull() }
    // Only the docs host gets an icon, counted twice. The site's first recorded request shows that
    // the icon was fetched from /favicon.ico.
    awaitUntil { favicons().count { it == "docs.example.com" } == 2 }
    assertFalse(favicons().any { it == "example.org" || it == gateway.host })
    assertEquals("/favicon.ico", site.takeRequest().target)
    site.close()
  }

  @Test
  fun answersTheAgentsQuestion() {
    app.connectTo(gateway)
    awaitUntil { "Echo Small" in texts() }
    // ask returns the id under which the resolved answers are recorded; the submitted answer is
    // keyed q1 and holds the chosen option in a list.
    val id = gateway.questions.ask("main", "Colour", "Which colour?", listOf("Red", "Blue"))
    awaitUntil { "Which colour?" in texts() }
    clickText(app.activity, "Blue")
    awaitUntil { "✓ Blue" in texts() }
    clickText(app.activity, "Submit")
    awaitUntil { "Which colour?" !in texts() }
    assertEquals("""{"q1":["Blue"]}""", gateway.questions.resolved.getValue(id)["answers"].toString())
  }

  @Test
  fun signsInToAProviderWhenNoModelIsReady() {
    // With the provider signed out, no model is ready, so the screen offers sign-in. Finishing the
    // single pending auth session on the gateway completes it, and the small model appears.
    gateway.providerAuth.signedIn = false
    app.connectTo(gateway)
    awaitUntil { "Sign in" in texts() }
    clickText(app.activity, "Sign in")
    awaitUntil { "Open sign-in page" in texts() }
    gateway.providerAuth.finishPage(gateway.providerAuth.sessions.keys.single())
    awaitUntil { "Sign-in complete" in texts() && "Echo Small" in texts() }
  }
}
