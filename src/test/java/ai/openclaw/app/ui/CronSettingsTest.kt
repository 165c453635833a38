package ai.openclaw.app.ui

import ai.openclaw.app.LaunchedApp
import ai.openclaw.app.awaitUntil
import ai.openclaw.app.clickText
import ai.openclaw.app.visibleTexts
import ai.openclaw.stub.gateway.StandInGateway
import ai.openclaw.stub.gateway.cron
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CronSettingsTest {
  @get:Rule val app = LaunchedApp()
  private val gateway = StandInGateway(token = "cron").start()

  @After fun stop() = gateway.close()

  /** Connects, has the gateway keep [name], and opens that job on the Automations page. */
  private fun openJob(name: String, enabled: Boolean = true) {
    app.connectTo(gateway)
    runBlocking { app.runtime.operatorSession.request("cron.add", """{"name":"$name","enabled":$enabled}""") }
    app.viewModel.openSettings(SettingsRoute.Automations)
    awaitUntil { name in visibleTexts(app.activity) }
    clickText(app.activity, name)
    awaitUntil { "Run Now" in visibleTexts(app.activity) }
  }

  @Test
  fun runNowShowsItsNotice() {
    openJob("Morning digest")
    clickText(app.activity, "Run Now")
    awaitUntil { "Automation started." in visibleTexts(app.activity) }
    assertEquals(1, gateway.cron.jobs().single().runs.size)
  }

  @Test
  fun deleteClearsTheSelection() {
    openJob("Weekly cleanup")
    clickText(app.activity, "Delete")
    awaitUntil { "Automation deleted." in visibleTexts(app.activity) }
    assertNull(app.runtime.selectedCronJobId.value)
    assertTrue(gateway.cron.jobs().isEmpty())
    assertTrue("Weekly cleanup" !in visibleTexts(app.activity))
  }

  @Test
  fun refusedActionShowsTheGatewayError() {
    openJob("Paused report", enabled = false)
    clickText(app.activity, "Run Now")
    awaitUntil { "INVALID_REQUEST: cron job is disabled: Paused report" in visibleTexts(app.activity) }
  }

  @Test
  fun showsTheJobRunHistory() {
    app.connectTo(gateway)
    runBlocking {
      val id = Regex("\"id\":\"([^\"]+)\"").find(app.runtime.operatorSession.request("cron.add", """{"name":"Inbox triage"}"""))!!.groupValues[1]
      app.runtime.operatorSession.request("cron.run", """{"id":"$id"}""")
    }
    app.viewModel.openSettings(SettingsRoute.Automations)
    awaitUntil { "Inbox triage" in visibleTexts(app.activity) }
    clickText(app.activity, "Inbox triage")
    awaitUntil { "ok · Ran Inbox triage · 0 ms" in visibleTexts(app.activity) }
  }
}
