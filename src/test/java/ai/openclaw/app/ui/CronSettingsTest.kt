package ai.openclaw.app.ui

import ai.openclaw.app.LaunchedApp
import ai.openclaw.app.awaitUntil
import ai.openclaw.app.clickText
import ai.openclaw.app.enterText
import ai.openclaw.app.visibleTexts
import ai.openclaw.stub.gateway.StandInGateway
import ai.openclaw.stub.gateway.cron
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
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

  /**
   * Sends cron.add as raw JSON. The name is spliced in unescaped, so it must not contain quotes.
   * The default payload "null" becomes a JSON null.
   */
  private fun addJob(name: String, enabled: Boolean = true, payload: String = "null") {
    runBlocking { app.runtime.operatorSession.request("cron.add", """{"name":"$name","enabled":$enabled,"payload":$payload}""") }
  }

  /** Connects, has the gateway keep [name], and opens that job on the Automations page. */
  private fun openJob(name: String, enabled: Boolean = true, payload: String = "null") {
    app.connectTo(gateway)
    addJob(name, enabled, payload)
    app.viewModel.openSettings(SettingsRoute.Automations)
    awaitUntil { name in visibleTexts(app.activity) }
    clickText(app.activity, name)
    // "Run Now" appears only on a job's own page, so seeing it means the job opened.
    awaitUntil { "Run Now" in visibleTexts(app.activity) }
  }

  @Test
  fun runNowShowsItsNoticeOnThatJobsPageOnly() {
    openJob("Morning digest")
    addJob("Evening digest")
    clickText(app.activity, "Run Now")
    awaitUntil { "Automation started." in visibleTexts(app.activity) }
    // Jobs come back in the order they were added, so first() is the job this page ran.
    assertEquals(1, gateway.cron.jobs().first().runs.size)
    clickText(app.activity, "Automations")
    awaitUntil { "Evening digest" in visibleTexts(app.activity) }
    clickText(app.activity, "Evening digest")
    awaitUntil { "Run Now" in visibleTexts(app.activity) }
    // The start notice belongs to the job that was run and does not carry over to another job's
    // page.
    assertTrue("Automation started." !in visibleTexts(app.activity))
  }

  @Test
  fun editsAnAutomationsMessageAndShowsAScriptUnedited() {
    openJob("Daily brief", payload = """{"kind":"agentTurn","message":"Summarise my inbox"}""")
    addJob("Nightly backup", payload = """{"kind":"script","script":"backup --all"}""")
    // An agentTurn job shows its message in an editable "Message" field.
    awaitUntil { "Summarise my inbox" in visibleTexts(app.activity) }
    enterText(app.activity, "Message", "Summarise my calendar")
    clickText(app.activity, "Save Changes")
    awaitUntil { "Automation updated." in visibleTexts(app.activity) }
    assertEquals("Summarise my calendar", gateway.cron.jobs().first().payload!!["message"]!!.jsonPrimitive.content)
    clickText(app.activity, "Automations")
    awaitUntil { "Nightly backup" in visibleTexts(app.activity) }
    clickText(app.activity, "Nightly backup")
    // A script job shows its script text but offers no "Save Changes", so it cannot be edited
    // here.
    awaitUntil { "backup --all" in visibleTexts(app.activity) }
    assertTrue("Save Changes" !in visibleTexts(app.activity))
  }

  @Test
  fun deleteClearsTheSelection() {
    openJob("Weekly cleanup")
    clickText(app.activity, "Delete")
    awaitUntil { "Automation deleted." in visibleTexts(app.activity) }
    // Deleting the open job clears the selected job id in the runtime and removes the job from the
    // gateway and from the list.
    assertNull(app.runtime.selectedCronJobId.value)
    assertTrue(gateway.cron.jobs().isEmpty())
    assertTrue("Weekly cleanup" !in visibleTexts(app.activity))
  }

  @Test
  fun refusedActionShowsTheGatewayError() {
    openJob("Paused report", enabled = false)
    clickText(app.activity, "Run Now")
    // A refused action shows the gateway error as "code: message".
    awaitUntil { "INVALID_REQUEST: cron job is disabled: Paused report" in visibleTexts(app.activity) }
  }

  @Test
  fun showsTheJobRunHistory() {
    app.connectTo(gateway)
    runBlocking {
      // Takes the first "id" value from the raw cron.add response to run that job.
      val id = Regex("\"id\":\"([^\"]+)\"").find(app.runtime.operatorSession.request("cron.add", """{"name":"Inbox triage"}"""))!!.groupValues[1]
      app.runtime.operatorSession.request("cron.run", """{"id":"$id"}""")
    }
    app.viewModel.openSettings(SettingsRoute.Automations)
    awaitUntil { "Inbox triage" in visibleTexts(app.activity) }
    clickText(app.activity, "Inbox triage")
    // Each run history row shows status, summary and duration, joined by " · ".
    awaitUntil { "OK · Ran Inbox triage · 0 ms" in visibleTexts(app.activity) }
  }
}
