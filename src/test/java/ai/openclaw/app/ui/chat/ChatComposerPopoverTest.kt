/*
 * Opens the model picker from the composer, picks a model and checks that the gateway's main
 * session switched to it. It then reopens the picker and dismisses it with Back, checking that the
 * model stays the same. Frames are paused before each test because the picker shows as a dialog,
 * and whether the picker is open is read from Robolectric's record of shown dialogs.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.LaunchedApp
import ai.openclaw.app.awaitUntil
import ai.openclaw.app.clickText
import ai.openclaw.app.visibleTexts
import ai.openclaw.stub.gateway.StandInGateway
import ai.openclaw.stub.gateway.chat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChatComposerPopoverTest {
  @get:Rule val app = LaunchedApp()
  private val gateway = StandInGateway(token = "popover-token").start()

  // A shown dialog would otherwise run Robolectric's at-once vsync frames without end.
  @Before
  fun pauseFrames() = ShadowChoreographer.setPaused(true)

  @After
  fun stop() = gateway.close()

  private fun texts() = visibleTexts(app.activity)
  /**
   * True while any dialog that Robolectric saw shown is still showing.
   */
  private fun popoverShows() = ShadowDialog.getShownDialogs().any { it.isShowing }

  @Test
  fun picksAModelFromThePopoverOverTheComposer() {
    app.connectTo(gateway)
    awaitUntil { "Echo Small" in texts() }
    clickText(app.activity, "composer-model")
    awaitUntil { "Echo Large" in texts() && popoverShows() }
    clickText(app.activity, "Echo Large")
    awaitUntil { !popoverShows() && gateway.chat.session("main").model == "standin/echo-large" }

    // Back closes it without a choice.
    clickText(app.activity, "composer-model")
    // The check mark against the current model shows that the picker is open.
    awaitUntil { "✓" in texts() && popoverShows() }
    ShadowDialog.getLatestDialog().onBackPressed()
    awaitUntil { !popoverShows() && "✓" !in texts() }
    assertEquals("standin/echo-large", gateway.chat.session("main").model)
  }
}
