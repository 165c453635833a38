package ai.openclaw.app.ui.chat

import ai.openclaw.app.LaunchedApp
import ai.openclaw.app.awaitUntil
import ai.openclaw.app.currentChatComposerOwner
import ai.openclaw.app.sendChat
import ai.openclaw.app.visibleTexts
import ai.openclaw.stub.gateway.StandInGateway
import ai.openclaw.stub.gateway.chat
import ai.openclaw.stub.gateway.sessions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the chat shows of an agent at work: its tool calls, its plan, news from elsewhere, its swarm. */
@RunWith(RobolectricTestRunner::class)
class ChatProgressTest {
  @get:Rule val app = LaunchedApp()
  private val gateway = StandInGateway(token = "progress-token").start()

  @After
  fun stop() = gateway.close()

  private val chat get() = app.runtime.chat
  private fun texts() = visibleTexts(app.activity)

  @Test
  fun showsTheRunningToolCallUntilTheReplyEnds() {
    app.connectTo(gateway)
    // A 200 ms delay per word keeps the reply streaming long enough for the running tool row to be
    // seen before the run ends.
    gateway.chat.wordDelayMs = 200
    app.sendChat("/tool read notes.txt")
    awaitUntil { texts().let { "read · notes.txt" in it && "Running" in it } }
    // Two messages, the sent one and its reply, with no run in flight mean the run has ended; only
    // after that must the tool row disappear.
    awaitUntil { chat.inFlightRuns.value.isEmpty() && chat.messages.value.size == 2 }
    awaitUntil { "read · notes.txt" !in texts() }
    assertEquals(emptyList<Any>(), chat.pendingToolCalls.value)
  }

  @Test
  fun showsTheSessionsProgressCard() {
    app.connectTo(gateway)
    app.sendChat("/plan Read the notes; Write the summary")
    awaitUntil { texts().let { "◐ Read the notes" in it && "○ Write the summary" in it } }
    // The plan card belongs to the session it was posted in, so switching to another session must
    // hide it.
    app.viewModel.switchChatSession("other", null)
    awaitUntil { "◐ Read the notes" !in texts() }
  }

  @Test
  fun refreshesTheOpenHistoryWhenAMessageArrivesFromElsewhere() {
    app.connectTo(gateway)
    // The history read on opening is done (it brings the session's model) before the news comes.
    awaitUntil { chat.sessionModel.value != null }
    gateway.chat.post("main", "user", "Sent from the laptop")
    awaitUntil { "Sent from the laptop" in texts() }
  }

  @Test
  fun findsTheSwarmOnceTheGatewayHasItReady() {
    gateway.chat.session("worker-1").spawnedBy = "main"
    // One unavailable answer to the swarm query makes the app ask again; the count of two
    // spawnedBy requests below checks that retry.
    gateway.sessions.swarmUnavailableCalls = 1
    app.connectTo(gateway)
    awaitUntil { "Swarm" in texts() && chat.swarmSessions.value.map { it.key } == listOf("worker-1") }
    assertEquals(2, gateway.sessions.received.count { it.second.containsKey("spawnedBy") })
    app.viewModel.switchChatSession("worker-1", null)
    awaitUntil { "Swarm" !in texts() }
    assertFalse(chat.swarmSessions.value.isNotEmpty())
  }
}
