/*
 * Launches the app's launcher activity under Robolectric and checks that its first screen shows
 * the app name and its phone tagline.
 */
package ai.openclaw.app

import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @get:Rule val app = LaunchedApp()

  @Test
  fun launcherActivityShowsTheFirstScreen() {
    // containsAll ignores order and any other texts on the screen.
    assertTrue(visibleTexts(app.activity).containsAll(listOf("OpenClaw", "Use OpenClaw from your phone")))
  }
}
