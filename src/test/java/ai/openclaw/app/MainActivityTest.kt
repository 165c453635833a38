package ai.openclaw.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun launcherActivityShowsTheFirstScreen() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertTrue(visibleTexts(activity).containsAll(listOf("OpenClaw", "Use OpenClaw from your phone")))
  }
}
