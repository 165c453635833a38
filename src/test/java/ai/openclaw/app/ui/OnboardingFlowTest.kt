package ai.openclaw.app.ui

import ai.openclaw.app.LaunchedApp
import ai.openclaw.app.awaitUntil
import ai.openclaw.app.clickDialogButton
import ai.openclaw.app.clickText
import ai.openclaw.app.enterText
import ai.openclaw.app.visibleTexts
import ai.openclaw.stub.gateway.StandInGateway
import ai.openclaw.stub.gateway.approvePendingNodes
import ai.openclaw.stub.gateway.chat
import ai.openclaw.stub.gateway.setupCode
import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.appcompat.app.AlertDialog
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class OnboardingFlowTest {
  /**
   * onboarded = false makes the app open on the onboarding flow instead of the main screen.
   */
  @get:Rule val app = LaunchedApp(onboarded = false)

  private fun texts() = visibleTexts(app.activity)

  /**
   * Expects the welcome screen first, and returns once pairing is confirmed.
   */
  private fun pairBySetupCode(gateway: StandInGateway) {
    clickText(app.activity, "Continue")
    enterText(app.activity, "setup-code", gateway.setupCode())
    clickText(app.activity, "Connect")
    awaitUntil { "Gateway paired" in texts() }
  }

  @Test
  fun setupCodeConnectsToTheGateway() {
    StandInGateway(token = "code-token").start().use { gateway ->
      pairBySetupCode(gateway)
      assertEquals(gateway.port, app.runtime.connectedEndpoint?.port)
      assertEquals(1, app.viewModel.prefs.gatewayRegistry.entries.value.size)
    }
  }

  @Test
  fun manualHostShowsTheErrorCodeThenConnects() {
    // Binding port 0 picks a free port, which is released right away, so connecting there normally
    // finds nothing listening.
    val closedPort = ServerSocket(0).use { it.localPort }
    StandInGateway().start().use { gateway ->
      clickText(app.activity, "Continue")
      clickText(app.activity, "Manual setup")
      enterText(app.activity, "manual-host", gateway.host)
      enterText(app.activity, "manual-port", closedPort.toString())
      clickText(app.activity, "Connect")
      awaitUntil { "Host error" in texts() }
      // The failure shows both a "Host error" heading and its UNAVAILABLE code.
      assertTrue(texts().contains("UNAVAILABLE"))

      clickText(app.activity, "Try again")
      enterText(app.activity, "manual-port", gateway.port.toString())
      clickText(app.activity, "Connect")
      awaitUntil { "Gateway paired" in texts() }
    }
  }

  @Test
  fun nodeApprovalWaitEndsWhenTheGatewayApproves() {
    StandInGateway(token = "t").start().use { gateway ->
      pairBySetupCode(gateway)
      clickText(app.activity, "Continue")
      awaitUntil { "Approve node access" in texts() }
      clickText(app.activity, "I have approved")
      val until = System.currentTimeMillis() + 2_500
      awaitUntil { System.currentTimeMillis() > until }
      assertTrue("Approve node access" in texts())

      // Only the gateway's approval ends the wait and reveals "Finish setup".
      gateway.approvePendingNodes()
      awaitUntil { "Finish setup" in texts() }
    }
  }

  @Test
  fun cameraPermissionIsDeclinedThenGrantedThroughTheRationale() {
    StandInGateway(token = "t").start().use { gateway ->
      pairBySetupCode(gateway)
      gateway.approvePendingNodes()
      clickText(app.activity, "Continue")
      awaitUntil { "Finish setup" in texts() }
      val camera = Manifest.permission.CAMERA
      // With a rationale required, tapping the camera switch first shows an explanation dialog.
      shadowOf(app.activity.packageManager).setShouldShowRequestPermissionRationale(camera, true)

      clickText(app.activity, "permission:Camera")
      // Declining the rationale closes the dialog and leaves the camera off.
      clickDialogButton(AlertDialog.BUTTON_NEGATIVE)
      awaitUntil { ShadowDialog.getLatestDialog()?.isShowing != true }
      assertFalse(app.viewModel.cameraEnabled.value)

      clickText(app.activity, "permission:Camera")
      clickDialogButton(AlertDialog.BUTTON_POSITIVE)
      // Robolectric records the permission request but answers nothing. The test grants the
      // permission itself and delivers the result with that request's code.
      val request = shadowOf(app.activity).lastRequestedPermission
      shadowOf(app.activity.application).grantPermissions(camera)
      app.activity.onRequestPermissionsResult(request.requestCode, arrayOf(camera), intArrayOf(PackageManager.PERMISSION_GRANTED))
      awaitUntil { app.viewModel.cameraEnabled.value }

      clickText(app.activity, "Finish setup")
      // Finishing marks onboarding complete and shows the main screen with its message field.
      awaitUntil { app.viewModel.prefs.onboardingCompleted && "Message" in texts() }
    }
  }

  @Test
  fun theVoiceWakeSwitchSendsTheSpokenCommand() {
    StandInGateway(token = "t").start().use { gateway ->
      pairBySetupCode(gateway)
      gateway.approvePendingNodes()
      clickText(app.activity, "Continue")
      awaitUntil { "Finish setup" in texts() }
      // The microphone permission is granted beforehand, so the switch starts listening without a
      // permission request.
      shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
      clickText(app.activity, "permission:Voice wake")
      awaitUntil { app.runtime.voiceWakeManager.isListening.value }
      // The recognised phrase begins with the wake word. The gateway receives only the rest, on
      // session "main".
      val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("openclaw dim the hallway lights")) }
      shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
      awaitUntil { gateway.chat.received.isNotEmpty() }
      assertEquals(listOf("main" to "dim the hallway lights"), gateway.chat.received)
      // Switching it off again stops listening.
      clickText(app.activity, "permission:Voice wake")
      awaitUntil { !app.runtime.voiceWakeManager.isListening.value }
    }
  }
}
