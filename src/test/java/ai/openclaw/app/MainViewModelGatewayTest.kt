/*
 * Drives the main view model against two locally started gateways, each accepting only its own
 * token. The tests cover saving and connecting, showing status, a refused token, switching between
 * saved gateways, reconnecting after a drop, an unknown gateway, and refusing to switch while Talk
 * holds the microphone. Each test goes through LaunchedApp, which exposes the activity, view model
 * and runtime. Connections settle asynchronously, so most checks poll with awaitUntil instead of
 * asserting at once. Both gateways are started as fields of each test instance and closed in
 * tearDown.
 */
package ai.openclaw.app

import ai.openclaw.app.ui.SettingsRoute
import ai.openclaw.stub.gateway.StandInGateway
import ai.openclaw.stub.gateway.chat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainViewModelGatewayTest {
  /**
   * Each gateway gets its own port, which later assertions use to tell the two apart.
   */
  private val first = StandInGateway(token = "first-token").start()
  private val second = StandInGateway(token = "second-token").start()

  @get:Rule val app = LaunchedApp()

  @After
  fun tearDown() {
    first.close()
    second.close()
  }

  @Test
  fun savesAManualGatewayConnectsAndShowsItsStatus() {
    app.connectTo(first)
    // One connect saves exactly one registry entry, on the first gateway's port.
    assertEquals(listOf(first.port), app.viewModel.prefs.gatewayRegistry.entries.value.map { it.port })
    // The gateway sees one client per role, so a single connect opens both an operator and a node
    // session.
    assertEquals(setOf("operator", "node"), first.clients.map { it.role }.toSet())
    awaitUntil { visibleTexts(app.activity).contains("Connected") }
    // Admin status is awaited rather than asserted, since it may settle after Connected shows.
    awaitUntil { app.viewModel.isOperatorAdmin.value }
  }

  @Test
  fun aWrongTokenShowsTheGatewaysRefusal() {
    app.viewModel.saveGatewayConfigAndConnect(manualPlan(first, token = "wrong"))
    awaitUntil { app.viewModel.gatewayConnection.value.problem != null }
    // The problem carries the gateway's UNAUTHORIZED code, and the connection stays down.
    assertEquals("UNAUTHORIZED", app.viewModel.gatewayConnection.value.problem?.code)
    assertFalse(app.viewModel.gatewayConnection.value.isConnected)
  }

  @Test
  fun switchesBetweenSavedGatewaysFromTheSidebarAndSettings() {
    // Typed and sent through the screen: its composer follows the selected gateway.
    app.connectTo(first)
    app.typeAndSend("to the first")
    awaitUntil { "You said: to the first" in visibleTexts(app.activity) }
    app.connectTo(second)
    app.typeAndSend("to the second")
    awaitUntil { "You said: to the second" in visibleTexts(app.activity) }
    // The registry keeps entries in the order they were saved, so first() is the first gateway and
    // last() the second.
    val firstId = app.viewModel.prefs.gatewayRegistry.entries.value.first().stableId
    app.viewModel.switchGatewayFromSidebar(firstId)
    awaitUntil { app.runtime.connectedEndpoint?.port == first.port }
    app.typeAndSend("back on the first")
    awaitUntil { "You said: back on the first" in visibleTexts(app.activity) }
    // Each gateway records only the messages sent while it was selected, all under the main
    // session.
    assertEquals(listOf("main" to "to the first", "main" to "back on the first"), first.chat.received)
    assertEquals(listOf("main" to "to the second"), second.chat.received)
    // The settings path also switches by stable id, here back to the second gateway.
    app.viewModel.switchToGateway(app.viewModel.prefs.gatewayRegistry.entries.value.last().stableId)
    awaitUntil { app.runtime.connectedEndpoint?.port == second.port }
  }

  @Test
  fun refreshConnectsAgainAfterTheGatewayDropped() {
    app.connectTo(first)
    // Dropping every client from the gateway side makes the app lose its connection.
    first.clients.forEach { it.drop() }
    awaitUntil { !app.viewModel.gatewayConnection.value.isConnected }
    app.viewModel.refreshGatewayConnection()
    awaitUntil { app.viewModel.gatewayConnection.value.isConnected }
  }

  @Test
  fun anUnavailableGatewayShowsTheToastAndOpensGatewaySettings() {
    // An id that matches no saved entry.
    app.viewModel.switchToGateway("manual:nowhere:1")
    awaitUntil { app.viewModel.requestedHomeDestination.value == HomeDestination.Settings }
    assertEquals(SettingsRoute.Gateway, app.viewModel.requestedSettingsRouteState.value)
    assertEquals("Gateway unavailable", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun switchingIsRefusedWhileTalkHoldsTheMicrophone() {
    app.connectTo(first)
    app.connectTo(second)
    // Sets the runtime's capture mode directly, as if Talk held the microphone.
    app.runtime._voiceCaptureMode.value = VoiceCaptureMode.TalkMode
    app.viewModel.switchGatewayFromSidebar(app.viewModel.prefs.gatewayRegistry.entries.value.first().stableId)
    assertEquals("Finish recording or stop dictation or Talk before switching gateways.", ShadowToast.getTextOfLatestToast())
    // Still on the second gateway, so the refusal happens before any reconnect.
    assertEquals(second.port, app.runtime.connectedEndpoint?.port)
  }
}
