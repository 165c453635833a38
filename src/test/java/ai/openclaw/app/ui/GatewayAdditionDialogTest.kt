package ai.openclaw.app.ui

import ai.openclaw.app.LaunchedApp
import ai.openclaw.app.awaitUntil
import ai.openclaw.app.clickText
import ai.openclaw.app.enterText
import ai.openclaw.app.visibleTexts
import ai.openclaw.stub.gateway.StandInGateway
import ai.openclaw.stub.gateway.setupCode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class GatewayAdditionDialogTest {
  @get:Rule val app = LaunchedApp()

  @Test
  fun addsASecondGatewayByCodeAndCancelsAnother() {
    StandInGateway(token = "one").start().use { first ->
      StandInGateway(token = "two").start().use { second ->
        app.connectTo(first)
        clickText(app.activity, "Open sidebar")
        clickText(app.activity, "Add Gateway")
        clickText(app.activity, "Use setup code")
        enterText(app.activity, "addition-setup-code", second.setupCode())
        clickText(app.activity, "Review")
        clickText(app.activity, "Connect")
        // Being connected alone is not enough, because the first gateway was already connected.
        // The port tells the two gateways apart.
        awaitUntil { app.viewModel.gatewayConnection.value.isConnected && app.runtime.connectedEndpoint?.port == second.port }
        assertEquals(2, app.viewModel.gatewayEntries.value.size)

        clickText(app.activity, "Open sidebar")
        clickText(app.activity, "Add Gateway")
        // A second addition starts fresh with the setup code prompt. Cancelling it clears the
        // pending request and adds no entry.
        awaitUntil { "Scan or paste a setup code to add another gateway." in visibleTexts(app.activity) }
        clickText(app.activity, "Cancel")
        awaitUntil { app.viewModel.gatewayAdditionRequest.value == null }
        assertEquals(2, app.viewModel.gatewayEntries.value.size)
      }
    }
  }

  @Test
  fun aMistypedTokenIsCorrectedByAddingTheGatewayAgain() {
    StandInGateway(token = "right").start().use { gateway ->
      fun addManually(token: String) {
        clickText(app.activity, "Add Gateway")
        clickText(app.activity, "Manual setup")
        enterText(app.activity, "addition-address", "${gateway.host}:${gateway.port}")
        enterText(app.activity, "addition-token", token)
        clickText(app.activity, "Continue manually")
        clickText(app.activity, "Connect")
      }
      addManually("wrong")
      // A rejected token sets a connection problem and saves no entry. Adding the same address
      // again with the right token then saves exactly one.
      awaitUntil { app.viewModel.gatewayConnection.value.problem != null }
      assertEquals(0, app.viewModel.gatewayEntries.value.size)
      addManually("right")
      awaitUntil { app.viewModel.gatewayConnection.value.isConnected && app.runtime.connectedEndpoint?.port == gateway.port }
      assertEquals(1, app.viewModel.gatewayEntries.value.size)
    }
  }

  @Test
  fun pickerSwitchesToTheChosenGateway() {
    StandInGateway(token = "one").start().use { first ->
      StandInGateway(token = "two").start().use { second ->
        app.connectTo(first)
        app.connectTo(second)
        val firstEntry = app.viewModel.gatewayEntries.value.first { it.port == first.port }
        clickText(app.activity, "Open sidebar")
        // The sidebar lists saved gateways by name. Picking one reconnects to it and makes its
        // stableId the active one.
        clickText(app.activity, firstEntry.name)
        awaitUntil { app.runtime.connectedEndpoint?.port == first.port }
        assertEquals(firstEntry.stableId, app.viewModel.activeGatewayStableId.value)
      }
    }
  }
}
