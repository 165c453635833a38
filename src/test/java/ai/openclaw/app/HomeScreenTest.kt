package ai.openclaw.app

import ai.openclaw.stub.gateway.StandInGateway
import ai.openclaw.stub.gateway.chat
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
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
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HomeScreenTest {
  @get:Rule val app = LaunchedApp()
  private val gateway = StandInGateway(token = "home-token").start()

  @After
  fun stop() = gateway.close()

  private fun texts() = visibleTexts(app.activity)

  @Test
  fun afterARestartWhileTheGatewayIsAwayTheCachedChatShowsAndMessagesQueue() {
    // Posted before connecting, so beta is in the session list the app caches.
    gateway.chat.post("beta", "user", "about beta")
    app.connectTo(gateway)
    app.typeAndSend("hello")
    awaitUntil { "You said: hello" in texts() && app.runtime.chat.sessions.value.any { it.key == "beta" } }

    // From here the app does not connect, as the isConnected check at the end confirms.
    gateway.away = true
    app.restart()
    awaitUntil { "You said: hello" in texts() }
    clickText(app.activity, "Open sidebar")
    awaitUntil { "beta" in texts() }
    app.activity.onBackPressedDispatcher.onBackPressed()
    app.typeAndSend("while away")
    awaitUntil { texts().containsAll(listOf("while away", "Waiting to send")) }
    assertFalse(app.viewModel.gatewayConnection.value.isConnected)
    // Only the first message reached the gateway; the one typed while away stays queued.
    assertEquals(listOf("main" to "hello"), gateway.chat.received)
  }

  @Test
  fun aLostConnectionComesBackByItselfAndSendsWhatWasQueuedUnlessTheGatewaySaysToPause() {
    app.connectTo(gateway)
    // A session listing in flight when the connection drops fails; its error line goes once connected again.
    val listing = CountDownLatch(1)
    // The first listing only counts down and is never answered, so it is still in flight when the
    // connection drops. Later listings get an empty list.
    gateway.handle("sessions.list") { call -> if (listing.count == 0L) call.respond(buildJsonObject { put("sessions", JsonArray(emptyList())) }) else listing.countDown() }
    // This event makes the app list sessions, which the latch waits for.
    gateway.emit("sessions.changed", JsonObject(emptyMap()))
    assertTrue(listing.await(5, TimeUnit.SECONDS))
    gateway.away = true
    awaitUntil { !app.viewModel.gatewayConnection.value.isConnected }
    app.typeAndSend("sent while away")
    // Expects the queued message, the failed listing's error and the unreachable notice together.
    awaitUntil { "Waiting to send" in texts() && "UNAVAILABLE: Gateway connection closed" in texts() && "Cannot reach gateway" in texts() }
    gateway.away = false
    awaitUntil { "You said: sent while away" in texts() && "Waiting to send" !in texts() }
    // Once connected again, the listing error is gone.
    assertFalse("UNAVAILABLE: Gateway connection closed" in texts())
    // The queued message reached the gateway exactly once.
    assertEquals(listOf("main" to "sent while away"), gateway.chat.received)

    // A refusal that says to pause (a wrong token) is not tried again.
    app.viewModel.saveGatewayConfigAndConnect(manualPlan(gateway, token = "wrong"))
    awaitUntil { "gateway token mismatch" in texts() }
    // A snapshot of connect attempts so far; none may follow within the 2.5 s wait.
    val attempts = gateway.connectRequests.get()
    Thread.sleep(2_500)
    assertEquals(attempts, gateway.connectRequests.get())
    assertFalse(app.viewModel.gatewayConnection.value.isConnected)
  }

  @Test
  fun aRestartConnectsToTheGatewaySelectedBefore() {
    StandInGateway(token = "other-token").start().use { other ->
      app.connectTo(other)
      app.connectTo(gateway)
      // An addition the gateway refused is neither saved nor the gateway the next start connects to.
      StandInGateway(token = "third").start().use { third ->
        app.viewModel.saveGatewayConfigAndConnect(manualPlan(third, token = "wrong"))
        awaitUntil { "gateway token mismatch" in texts() }
      }
      app.restart()
      awaitUntil { "Connected" in texts() }
      // The last gateway that accepted the app, not the refused third one.
      assertEquals(gateway.port, app.runtime.connectedEndpoint?.port)
    }
  }

  @Test
  fun aSessionFirstWrittenElsewhereAppearsInTheSidebar() {
    app.connectTo(gateway)
    clickText(app.activity, "Open sidebar")
    awaitUntil { "Sessions" in texts() }
    gateway.chat.post("gamma", "user", "from another device")
    awaitUntil { "gamma" in texts() }
  }

  @Test
  fun theShellFillsTheHomeScreenWithSettingsAndTalkInIt() {
    app.connectTo(gateway)
    val height = app.activity.window.decorView.height
    // Finds an element by content description and returns its top edge in window pixels.
    fun top(description: String) = semanticsNodes(app.activity)
      .first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true }.boundsInWindow.top
    val composer = semanticsNodes(app.activity).first { SemanticsActions.SetText in it.config }.boundsInWindow
    // Both the sidebar and Settings buttons sit in the top tenth of the window, and the composer
    // reaches into the bottom fifth.
    assertTrue(top("Open sidebar") < height * 0.1f && top("Settings") < height * 0.1f)
    assertTrue(composer.bottom > height * 0.8f)

    clickText(app.activity, "Open sidebar")
    awaitUntil { texts().containsAll(listOf("Talk", "Start Talk", "Add Gateway")) }
    app.activity.onBackPressedDispatcher.onBackPressed()
    clickText(app.activity, "Settings")
    // Tapping Settings switches the home destination and shows the settings content.
    awaitUntil { app.viewModel.requestedHomeDestination.value == HomeDestination.Settings && "Appearance" in texts() }
  }
}
