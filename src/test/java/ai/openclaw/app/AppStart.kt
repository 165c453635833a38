package ai.openclaw.app

import ai.openclaw.stub.gateway.StandInGateway
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command of the README (not a test): runs the app's launcher activity in Robolectric
 * with the stand-in gateway of stubs/ on loopback, connects to it as a user who enters the gateway
 * by hand, saves screenshots to target/screenshots/ and prints the text each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
  @get:Rule val app = LaunchedApp()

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
      app.connectTo(gateway)
      show("connected")
      val owner = checkNotNull(app.viewModel.currentChatComposerOwner())
      app.viewModel.chatComposerState.setDraft(owner, "Hello from my phone")
      app.viewModel.sendChat(owner)
      awaitUntil { "You said: Hello from my phone" in visibleTexts(app.activity) }
      show("chat")
    }
  }
}
