package ai.openclaw.app.ui

import ai.openclaw.app.LaunchedApp
import ai.openclaw.app.awaitUntil
import ai.openclaw.app.clickText
import ai.openclaw.app.enterText
import ai.openclaw.app.semanticsNodes
import ai.openclaw.app.visibleTexts
import ai.openclaw.stub.gateway.StandInGateway
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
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
class GatewayTlsTrustTest {
  @get:Rule val app = LaunchedApp()

  private fun texts() = visibleTexts(app.activity)

  private fun addGateway(gateway: StandInGateway) {
    clickText(app.activity, "Add Gateway")
    clickText(app.activity, "Manual setup")
    enterText(app.activity, "addition-address", "wss://${gateway.host}:${gateway.port}")
    enterText(app.activity, "addition-token", "secret")
    clickText(app.activity, "Continue manually")
    clickText(app.activity, "Connect")
  }

  /** Adds [gateway], trusts the fingerprint it shows and waits until it is connected. */
  private fun addAndTrust(gateway: StandInGateway) {
    addGateway(gateway)
    // Waiting for the fingerprint text ensures the review dialog is showing before "Trust" is
    // clicked.
    awaitUntil { gateway.certificateSha256 in texts() }
    clickText(app.activity, "Trust")
    awaitUntil { app.viewModel.gatewayConnection.value.isConnected }
  }

  @Test
  fun trustingTheShownFingerprintConnectsPinnedToIt() {
    StandInGateway(token = "secret", tls = true).start().use { gateway ->
      addAndTrust(gateway)
      val entry = app.viewModel.gatewayEntries.value.single()
      assertEquals(gateway.certificateSha256, app.viewModel.prefs.loadGatewayTlsFingerprint(entry.stableId))
      // Trust covers the whole entry: both the operator and node sessions connect with the pinned
      // certificate.
      assertEquals(setOf("operator", "node"), gateway.clients.map { it.role }.toSet())
    }
  }

  @Test
  fun refusingTheCertificateLeavesTheGatewayUnconnected() {
    StandInGateway(token = "secret", tls = true).start().use { gateway ->
      addGateway(gateway)
      awaitUntil { gateway.certificateSha256 in texts() }
      clickText(app.activity, "Cancel")
      // Cancel closes the review. No client connects, no entry is saved, and the status asks for
      // review.
      awaitUntil { gateway.certificateSha256 !in texts() && app.viewModel.gatewayConnection.value.problem != null }
      assertEquals("Certificate review needed", app.viewModel.gatewayConnection.value.statusText)
      assertFalse(app.viewModel.gatewayConnection.value.isConnected)
      assertTrue(gateway.clients.isEmpty() && app.viewModel.gatewayEntries.value.isEmpty())
    }
  }

  @Test
  fun aPinnedGatewayWhoseHostWasDownComesBackByItselfAndSendsWhatWasQueued() {
    StandInGateway(token = "secret", tls = true).start().use { gateway ->
      addAndTrust(gateway)

      gateway.away = true
      awaitUntil { app.viewModel.gatewayConnection.value.problem?.code == "UNAVAILABLE" }
      // The first node with a SetText action is taken as the message field. Its action is called
      // directly to type the message.
      semanticsNodes(app.activity).first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("queued"))
      clickText(app.activity, "Send")
      // While the gateway is unavailable, a sent message is held as "Waiting to send".
      awaitUntil { "Waiting to send" in texts() }
      gateway.away = false
      // When the host is back, the app reconnects without help, sends the queued message (the
      // gateway echoes it), and the waiting marker disappears.
      awaitUntil { "You said: queued" in texts() && "Waiting to send" !in texts() }
    }
  }

  @Test
  fun aChangedCertificateIsRefusedUntilReviewed() {
    StandInGateway(token = "secret", tls = true).start().use { gateway ->
      val trusted = gateway.certificateSha256
      addAndTrust(gateway)

      // A new certificate plus dropped sessions forces the app to reconnect and meet a fingerprint
      // that no longer matches the pin.
      gateway.renewCertificate()
      gateway.clients.forEach { it.drop() }
      awaitUntil { !app.viewModel.gatewayConnection.value.isConnected }
      app.viewModel.refreshGatewayConnection()
      awaitUntil { gateway.certificateSha256 in texts() }
      assertEquals("Certificate review needed", app.viewModel.gatewayConnection.value.statusText)
      assertFalse(app.viewModel.gatewayConnection.value.isConnected)
      assertTrue(gateway.clients.isEmpty())
      // The mismatch brings back the review, no client connects, and the stored pin is still the
      // originally trusted fingerprint.
      assertEquals(trusted, app.viewModel.prefs.loadGatewayTlsFingerprint(app.viewModel.gatewayEntries.value.single().stableId))
    }
  }
}
