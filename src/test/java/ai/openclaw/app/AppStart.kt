package ai.openclaw.app

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command of the README (not a test): runs the app's launcher activity in Robolectric,
 * saves a screenshot of the first screen to target/screenshots/ and prints the text it shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val shot = File("target/screenshots/start.png")
    saveScreenshot(activity, shot)
    println("Screenshot: ${shot.absolutePath}")
    println("Screen text:")
    visibleTexts(activity).forEach { println("  $it") }
  }
}
