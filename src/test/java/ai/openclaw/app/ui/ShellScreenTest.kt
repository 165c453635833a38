package ai.openclaw.app.ui

import ai.openclaw.app.LaunchedApp
import ai.openclaw.app.awaitUntil
import ai.openclaw.app.chat.ChatSessionEntry
import ai.openclaw.app.clickText
import ai.openclaw.app.semanticsNodes
import ai.openclaw.app.settleCompose
import ai.openclaw.app.visibleTexts
import ai.openclaw.stub.gateway.StandInGateway
import ai.openclaw.stub.gateway.chat
import ai.openclaw.stub.gateway.questions
import ai.openclaw.stub.gateway.requestExecApproval
import ai.openclaw.stub.gateway.sessions
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ShellScreenTest {
  @get:Rule val app = LaunchedApp()
  private val gateway = StandInGateway(token = "shell-token").start()

  @Before
  fun seedSessions() {
    // Robolectric answers a vsync at once, so a shown popup (the row menus) would run frames
    // without end; paused, frames follow the looper's clock as on a device.
    ShadowChoreographer.setPaused(true)
    // Older than the main session the chat opens, so the list reads main, Alpha, Beta.
    listOf("alpha" to "Alpha", "beta" to "Beta").forEachIndexed { index, (key, name) ->
      gateway.chat.session(key).apply {
        append("user", "about $name", null, null)
        // Alpha gets 3000 and Beta 2000 (index 0 and 1), so Alpha is the newer of the two.
        updatedAtMs = 3_000L - index * 1_000L
      }
      // Display names are set on the session metadata, separately from the transcript, and the
      // rows show these names instead of the keys.
      gateway.sessions.meta(key).displayName = name
    }
  }

  @After
  fun stop() = gateway.close()

  private val chat get() = app.runtime.chat
  private fun texts() = visibleTexts(app.activity)
  /**
   * Throws if the key is not in the app's current session list.
   */
  private fun entry(key: String): ChatSessionEntry = chat.sessions.value.first { it.key == key }

  private fun connectAndOpenSidebar() {
    app.connectTo(gateway)
    // Waiting for beta, the last seeded session, ensures the list has loaded before the sidebar
    // opens.
    awaitUntil { chat.sessions.value.any { it.key == "beta" } }
    clickDescription("Open sidebar")
    awaitUntil { "Beta" in texts() }
  }

  /** Opens the [menu] beside the sidebar row showing [label] and clicks its [item]. */
  private fun rowMenu(label: String, item: String, menu: String = "Session actions") {
    // Collects this node and each descendant whose content description contains the menu label, in
    // tree order.
    fun SemanticsNode.menus(): List<SemanticsNode> =
      listOfNotNull(takeIf { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(menu) == true }) + children.flatMap { it.menus() }
    // The nearest menu around the label; the label whose row holds just one (the same text may show
    // elsewhere first, as the open session's key in the chat header).
    fun SemanticsNode.nearestMenus() = generateSequence(parent) { it.parent }.map { it.menus() }.firstOrNull { it.isNotEmpty() }.orEmpty()
    val (_, text) = findNode { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == label } == true && it.nearestMenus().size == 1 }
    val icon = text.nearestMenus().single()
    // The icon itself may not carry a click action, so the walk climbs to the first ancestor that
    // does and throws if none does.
    generateSequence(icon) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
    // The menu's items exist only once it is shown, so the item's text is awaited before it is
    // clicked.
    awaitUntil { item in texts() }
    clickText(app.activity, item)
  }

  /** Types [text] into the open dialog's field and clicks its [confirm] button. */
  private fun answerDialog(confirm: String, text: String? = null) {
    awaitUntil { confirm in texts() }
    // Takes the last editable node in semantics order, which is expected to be the dialog's field.
    // An empty string still replaces the field's text, while null leaves it untouched.
    if (text != null) semanticsNodes(app.activity).last { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    clickText(app.activity, confirm)
  }

  @Test
  fun opensAndClosesTheSidebarAndGoesBack() {
    connectAndOpenSidebar()
    clickText(app.activity, "Beta")
    // Choosing a row opens that session and closes the sidebar, whose Sessions heading then
    // disappears.
    awaitUntil { "about Beta" in texts() && "Sessions" !in texts() && chat.sessionKey.value == "beta" }

    // Back from a session other than main returns to main.
    app.activity.onBackPressedDispatcher.onBackPressed()
    awaitUntil { chat.sessionKey.value == "main" }

    clickDescription("Open sidebar")
    awaitUntil { "Sessions" in texts() }
    // With the sidebar open, Back closes it and leaves the session unchanged.
    app.activity.onBackPressedDispatcher.onBackPressed()
    awaitUntil { "Sessions" !in texts() }
    assertEquals("main", chat.sessionKey.value)
  }

  @Test
  fun listsQuestionsAndApprovalsThatNeedAttentionAndOpensTheirSession() {
    connectAndOpenSidebar()
    // One minute ahead, so the approvals are still pending while the test runs.
    val later = System.currentTimeMillis() + 60_000
    gateway.questions.ask("alpha", "Deploy", "Ship it today?", listOf("Yes", "No"))
    gateway.requestExecApproval("make deploy", later, sessionKey = "beta")
    gateway.requestExecApproval("make clean", later, sessionKey = "beta")
    // Two approvals in one session collapse into a single row that names the first command and
    // counts the rest.
    awaitUntil { "Needs attention" in texts() && "make deploy (+1)" in texts() }
    // The two entries right after the heading, in order: Alpha's question, then Beta's approvals.
    assertEquals(listOf("Ship it today?", "make deploy (+1)"), texts().dropWhile { it != "Needs attention" }.drop(1).take(2))
    clickText(app.activity, "make deploy (+1)")
    awaitUntil { "about Beta" in texts() && chat.sessionKey.value == "beta" }
  }

  @Test
  fun continuesASessionFromTheCatalog() {
    connectAndOpenSidebar()
    awaitUntil { "Terminal sessions" in texts() }
    clickText(app.activity, "Terminal sessions")
    awaitUntil { "Fix the login bug" in texts() }
    clickText(app.activity, "Fix the login bug")
    // Opening a catalog entry switches to a session keyed catalog-cat-2 and closes the sidebar.
    awaitUntil { chat.sessionKey.value == "catalog-cat-2" && "Sessions" !in texts() }
    awaitUntil { "Fix the login bug" in texts() }
  }

  @Test
  fun renamesPinsMarksUnreadGroupsAndArchivesASession() {
    connectAndOpenSidebar()
    rowMenu("Alpha", "Rename")
    answerDialog("Rename", "Alpha renamed")
    awaitUntil { "Alpha renamed" in texts() }
    rowMenu("Alpha renamed", "Pin")
    // Each state adds a marker to the label: a pin when pinned, then a dot after it when unread.
    // Each menu call therefore uses the label as it reads after the previous step.
    awaitUntil { "📌 Alpha renamed" in texts() }
    rowMenu("📌 Alpha renamed", "Mark as unread")
    awaitUntil { "📌 ● Alpha renamed" in texts() }
    // Both flags must be stored on the gateway's session metadata, not only shown.
    assertEquals(true, gateway.sessions.meta("alpha").pinned)
    assertEquals(true, gateway.sessions.meta("alpha").unread)

    rowMenu("Beta", "Move to group")
    clickText(app.activity, "New group…")
    answerDialog("Move", "Work")
    awaitUntil { "Work" in texts() }
    // The group heading is followed directly by its one member.
    assertEquals(listOf("Work", "Beta"), texts().dropWhile { it != "Work" }.take(2))

    rowMenu("Beta", "Archive")
    awaitUntil { "Beta" !in texts() }
    assertTrue(gateway.sessions.meta("beta").archived)
    // Archiving keeps the transcript: beta, taken after the first slash of a stored key, is still
    // in the gateway's store while its row has left the list.
    assertTrue("beta" in gateway.chat.sessions.keys.map { it.substringAfter('/') })
  }

  @Test
  fun aNewGroupGoesToTheRowWhoseMenuWasOpened() {
    // Rows named by their keys: the open session's key also shows in the chat header, above the sidebar.
    gateway.chat.session("main").append("user", "hello main", null, null)
    listOf("alpha", "beta").forEach { gateway.sessions.meta(it).displayName = null }
    app.connectTo(gateway)
    // Three sessions: main, now holding a message, plus alpha and beta.
    awaitUntil { chat.sessions.value.size == 3 }
    clickDescription("Open sidebar")
    rowMenu("alpha", "Move to group")
    clickText(app.activity, "New group…")
    // Confirms with an empty name; the final assertion shows this sent no patch for alpha.
    answerDialog("Move", "")
    // Opening beta closes the sidebar, so the next menu comes from a freshly opened sidebar.
    clickText(app.activity, "beta")
    awaitUntil { chat.sessionKey.value == "beta" && "Sessions" !in texts() }
    clickDescription("Open sidebar")
    rowMenu("beta", "Move to group")
    clickText(app.activity, "New group…")
    answerDialog("Move", "Work")
    awaitUntil { entry("beta").category == "Work" }
    // Only beta's move reached the gateway as a sessions.patch request.
    assertEquals(listOf("beta"), gateway.sessions.received.filter { it.first == "sessions.patch" }.map { (it.second["sessionKey"] as JsonPrimitive).content })
  }

  @Test
  fun forksAndDeletesASession() {
    connectAndOpenSidebar()
    rowMenu("Alpha", "Fork")
    // Forking opens the new session, whose key starts with fork-, and closes the sidebar.
    awaitUntil { chat.sessionKey.value.startsWith("fork-") && "Sessions" !in texts() }
    val fork = chat.sessionKey.value
    awaitUntil { "about Alpha" in texts() }

    clickDescription("Open sidebar")
    // The fork is listed under its source's name with a (fork) suffix.
    awaitUntil { "Alpha (fork)" in texts() }
    rowMenu("Alpha (fork)", "Delete")
    answerDialog("Delete")
    awaitUntil { "Alpha (fork)" !in texts() }
    // Deleting removes the fork's transcript from the gateway and returns the chat to main.
    assertFalse(gateway.chat.sessions.keys.any { it.endsWith("/$fork") })
    assertEquals("main", chat.sessionKey.value)
  }

  @Test
  fun renamesAndDeletesAGroup() {
    connectAndOpenSidebar()
    rowMenu("Alpha", "Move to group")
    clickText(app.activity, "New group…")
    answerDialog("Move", "Team")
    awaitUntil { entry("alpha").category == "Team" }
    rowMenu("Beta", "Move to group")
    clickText(app.activity, "Team")
    // Team now exists as a group and is offered as a choice under Move to group.
    awaitUntil { entry("beta").category == "Team" }

    // Group headings have their own menu, found by the Group actions description.
    rowMenu("Team", "Rename group", menu = "Group actions")
    answerDialog("Rename", "Crew")
    awaitUntil { "Crew" in texts() && "Team" !in texts() }

    rowMenu("Crew", "Delete group", menu = "Group actions")
    answerDialog("Delete")
    awaitUntil { "Crew" !in texts() }
    // Deleting a group also removes its sessions, both from the list and from the gateway's store.
    assertTrue("Alpha" !in texts() && "Beta" !in texts())
    assertFalse(gateway.chat.sessions.keys.any { it.endsWith("/alpha") || it.endsWith("/beta") })
  }

  @Test
  fun reordersASessionByDraggingItsRow() {
    connectAndOpenSidebar()
    // The main session joins the list (first, as the newest) once the gateway has it.
    fun sessionKeys(keys: List<String>) = keys.filter { it != "main" }
    // Alpha is newer than Beta, so it comes first before the drag.
    assertEquals(listOf("alpha", "beta"), sessionKeys(chat.sessions.value.map { it.key }))
    val (root, node) = findNode { it.config.getOrNull(SemanticsProperties.Text)?.any { text -> text.text == "Alpha" } == true }
    val bounds = node.boundsInRoot
    val x = bounds.center.x
    var y = bounds.center.y
    // The Compose root is itself a View, so touches go straight to it in root coordinates.
    val view = root as View
    val down = SystemClock.uptimeMillis()
    // Every event shares the same down time and uses the current x and y, so a move sent after y
    // changes lands lower.
    fun touch(action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
    touch(MotionEvent.ACTION_DOWN)
    // Held past the long-press timeout (its timer runs in real time), then dragged down by more
    // than the 40 dp step.
    repeat(10) {
      Thread.sleep(80)
      // Each of the 10 steps sleeps 80 ms of real time and advances the looper by 80 ms, about 800
      // ms in all.
      ShadowLooper.idleMainLooper(80, TimeUnit.MILLISECONDS)
    }
    repeat(6) {
      // Six moves of 10 pixels drag the row 60 pixels down, with one 16 ms looper step after each.
      y += 10f
      touch(MotionEvent.ACTION_MOVE)
      ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
    }
    touch(MotionEvent.ACTION_UP)
    awaitUntil { sessionKeys(chat.sessions.value.map { it.key }) == listOf("beta", "alpha") }
    // The latest sessions.reorder request must carry the new order too, with main left out.
    val sent = gateway.sessions.received.last { it.first == "sessions.reorder" }.second["keys"] as JsonArray
    assertEquals(listOf("beta", "alpha"), sessionKeys(sent.map { (it as JsonPrimitive).content }))
  }

  /**
   * Collects every Compose root in the view tree, depth first.
   */
  private fun roots(view: View): List<ViewRootForTest> = when (view) {
    is ViewRootForTest -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
    else -> emptyList()
  }

  private fun findNode(match: (SemanticsNode) -> Boolean): Pair<ViewRootForTest, SemanticsNode> {
    // Lets pending recomposition finish before semantics are read.
    settleCompose()
    // Depth-first pre-order search, so a matching node wins over its descendants.
    fun find(node: SemanticsNode): SemanticsNode? = node.takeIf(match) ?: node.children.firstNotNullOfOrNull(::find)
    // Throws if no root holds a match.
    return roots(app.activity.window.decorView).firstNotNullOf { root ->
      root.measureAndLayoutForTest()
      find(root.semanticsOwner.unmergedRootSemanticsNode)?.let { root to it }
    }
  }

  private fun clickDescription(description: String) {
    val (_, node) = findNode { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true }
    // Climbs from the node itself to the first ancestor with a click action, then settles Compose
    // after the click.
    generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
    settleCompose()
  }
}
