package ai.openclaw.app

import ai.openclaw.stub.gateway.StandInGateway
import ai.openclaw.stub.gateway.approvePendingNodes
import ai.openclaw.stub.gateway.setupCode
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command of the README (not a test): runs the app's launcher activity in Robolectric
 * with the stand-in gateway of stubs/ on loopback, goes through first-run onboarding to it by setup
 * code (the gateway approves the node on the way), saves screenshots to target/screenshots/ and prints the text each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
  @get:Rule val app = LaunchedApp(onboarded = false)

  private fun show(name: String) {
    val shot = File("target/screenshots/$name.png")
    saveScreenshot(app.activity, shot)
    println("== $name (${shot.absolutePath})")
    visibleTexts(app.activity).forEach { println("  $it") }
  }

  @Test
  fun start() {
    StandInGateway(token = "start-token").start().use { gateway ->
      show("start")
      clickText(app.activity, "Continue")
      show("gateway")
      clickText(app.activity, "Manual setup")
      show("manual")
      clickText(app.activity, "Back")
      enterText(app.activity, "setup-code", gateway.setupCode())
      clickText(app.activity, "Connect")
      awaitUntil { "Gateway paired" in visibleTexts(app.activity) }
      show("pairing")
      clickText(app.activity, "Continue")
      awaitUntil { "Approve node access" in visibleTexts(app.activity) }
      show("node-approval")
      gateway.approvePendingNodes()
      awaitUntil { "Finish setup" in visibleTexts(app.activity) }
      show("permissions")
      clickText(app.activity, "Finish setup")
      awaitUntil { app.viewModel.gatewayConnection.value.isConnected && "Connected" in visibleTexts(app.activity) }
      show("connected")
      app.sendChat("Hello from my phone")
      awaitUntil { "You said: Hello from my phone" in visibleTexts(app.activity) }
      show("chat")
      clickText(app.activity, "Open sidebar")
      awaitUntil { "Start Talk" in visibleTexts(app.activity) }
      show("sidebar")
    }
  }
}
