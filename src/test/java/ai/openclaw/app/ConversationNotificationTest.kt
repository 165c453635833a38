package ai.openclaw.app

import ai.openclaw.stub.gateway.StandInGateway
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConversationNotificationTest {
  @get:Rule val app = LaunchedApp()

  @Test
  fun tapOpensTheConversationOnce() {
    StandInGateway(token = "note").start().use { gateway ->
      app.connectTo(gateway)
      app.viewModel.openSettings(null)
      val target = ConversationNotificationTarget(app.runtime.connectedEndpoint!!.stableId, "main", "agent:main:thread-7")
      // The notification's tap: the trampoline stores the target and hands MainActivity a token.
      val trampoline = Robolectric.buildActivity(
        ConversationNotificationLaunchActivity::class.java,
        conversationNotificationTrampolineIntent(app.activity, target),
      ).setup()
      val main: Intent = shadowOf(app.activity.application).nextStartedActivity
      assertEquals(MainActivity::class.java.name, main.component?.className)
      trampoline.destroy()
      app.controller.newIntent(Intent(main))
      awaitUntil { app.runtime.requestedChatSession.value == target && app.viewModel.requestedHomeDestination.value == HomeDestination.Chat }

      // The same token again opens nothing.
      app.viewModel.openSettings(null)
      app.controller.newIntent(Intent(main))
      repeat(20) { settleCompose(); Thread.sleep(10) }
      assertEquals(HomeDestination.Settings, app.viewModel.requestedHomeDestination.value)
    }
  }
}
