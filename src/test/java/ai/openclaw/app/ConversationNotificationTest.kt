package ai.openclaw.app

import ai.openclaw.stub.gateway.StandInGateway
import ai.openclaw.stub.gateway.chat
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import org.junit.After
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
  /**
   * Starts on construction, so each test has a fresh gateway.
   */
  private val gateway = StandInGateway(token = "note").start()

  @After fun stop() = gateway.close()

  private fun notifications(): List<Notification> =
    shadowOf(app.activity.getSystemService(NotificationManager::class.java)).allNotifications

  private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

  /** Sends a message in session thread-7 and leaves the app while the reply streams; returns the reply's notification. */
  private fun replyInTheBackground(): Notification {
    app.connectTo(gateway)
    app.viewModel.switchChatSession("thread-7", null)
    // Slows the streamed reply, so it is still arriving when the activity stops below.
    gateway.chat.wordDelayMs = 300
    awaitUntil { app.viewModel.currentChatComposerOwner()?.sessionKey == "thread-7" }
    app.sendChat("ping")
    // Makes sure the message was sent before the app leaves the foreground.
    awaitUntil { gateway.chat.received.isNotEmpty() }
    // Puts the app in the background, so the ending reply is posted as a notification.
    app.controller.pause().stop()
    awaitUntil { notifications().isNotEmpty() }
    return notifications().single().also { assertEquals("You said: ping", it.text()) }
  }

  @Test
  fun aReplyEndingInTheBackgroundIsPostedAndItsTapOpensTheConversationOnce() {
    val notification = replyInTheBackground()
    // Returns to the foreground and moves away from thread-7 and Chat, so the tap has a visible
    // effect.
    app.controller.start().resume()
    app.viewModel.switchChatSession("main", null)
    app.viewModel.openSettings(null)
    // The tap: the trampoline stores the target and hands MainActivity a token.
    val trampoline = Robolectric.buildActivity(ConversationNotificationLaunchActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup()
    // The intent that the trampoline started.
    val main: Intent = shadowOf(app.activity.application).nextStartedActivity
    assertEquals(MainActivity::class.java.name, main.component?.className)
    trampoline.destroy()
    // Delivers that intent to the running MainActivity, as a second launch would.
    app.controller.newIntent(Intent(main))
    awaitUntil { app.runtime.chat.sessionKey.value == "thread-7" && app.viewModel.requestedHomeDestination.value == HomeDestination.Chat }

    // The same token again opens nothing.
    app.viewModel.switchChatSession("main", null)
    app.viewModel.openSettings(null)
    app.controller.newIntent(Intent(main))
    // There is nothing to wait for, so the looper runs for about 200 ms before the check that
    // nothing changed.
    repeat(20) { settleCompose(); Thread.sleep(10) }
    assertEquals(HomeDestination.Settings, app.viewModel.requestedHomeDestination.value)
    assertEquals("main", app.runtime.chat.sessionKey.value)
  }

  @Test
  fun itsReplyActionQueuesTheAnswerAndSaysSo() {
    val action = replyInTheBackground().actions.single()
    val typed = Intent()
    // Fills the remote input under its own result key, as the system's reply UI does.
    RemoteInput.addResultsToIntent(action.remoteInputs, typed, Bundle().apply { putCharSequence(action.remoteInputs.single().resultKey, "pong") })
    action.actionIntent.send(app.activity, 0, typed)
    // The gateway gets pong in thread-7, and the notification is replaced by one saying "Reply
    // queued".
    awaitUntil { "thread-7" to "pong" in gateway.chat.received && notifications().singleOrNull()?.text() == "Reply queued" }
  }
}
