package ai.openclaw.app.ui

import ai.openclaw.app.LaunchedApp
import ai.openclaw.app.awaitUntil
import ai.openclaw.app.chat.ChatSessionEntry
import ai.openclaw.app.clickText
import ai.openclaw.app.settleCompose
import ai.openclaw.app.visibleTexts
import ai.openclaw.stub.gateway.StandInGateway
import ai.openclaw.stub.gateway.chat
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
import androidx.lifecycle.viewModelScope
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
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
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ShellScreenTest {
  @get:Rule val app = LaunchedApp()
  private val gateway = StandInGateway(token = "shell-token").start()

  @Before
  fun seedSessions() {
    // Older than the main session the chat opens, so the list reads main, Alpha, Beta.
    listOf("alpha" to "Alpha", "beta" to "Beta").forEachIndexed { index, (key, name) ->
      gateway.chat.session(key).apply {
        append("user", "about $name", null, null)
        updatedAtMs = 3_000L - index * 1_000L
      }
      gateway.sessions.meta(key).displayName = name
    }
  }

  @After
  fun stop() = gateway.close()

  private val chat get() = app.runtime.chat
  private fun texts() = visibleTexts(app.activity)
  private fun entry(key: String): ChatSessionEntry = chat.sessions.value.first { it.key == key }

  private fun connectAndOpenSidebar() {
    app.connectTo(gateway)
    awaitUntil { chat.sessions.value.any { it.key == "beta" } }
    clickDescription("Open sidebar")
    awaitUntil { "Beta" in texts() }
  }

  /** Runs a row action as the sidebar does (in a coroutine), then waits for [done]. */
  private fun act(done: () -> Boolean, action: suspend () -> Unit) {
    app.viewModel.viewModelScope.launch { action() }
    awaitUntil(condition = done)
  }

  @Test
  fun opensAndClosesTheSidebarAndGoesBack() {
    connectAndOpenSidebar()
    clickText(app.activity, "Beta")
    awaitUntil { chat.sessionKey.value == "beta" && "Sessions" !in texts() }
    assertTrue("about Beta" in texts())

    app.activity.onBackPressedDispatcher.onBackPressed()
    awaitUntil { chat.sessionKey.value == "main" }

    clickDescription("Open sidebar")
    awaitUntil { "Sessions" in texts() }
    app.activity.onBackPressedDispatcher.onBackPressed()
    awaitUntil { "Sessions" !in texts() }
    assertEquals("main", chat.sessionKey.value)
  }

  @Test
  fun continuesASessionFromTheCatalog() {
    connectAndOpenSidebar()
    awaitUntil { "Terminal sessions" in texts() }
    clickText(app.activity, "Terminal sessions")
    awaitUntil { "Fix the login bug" in texts() }
    clickText(app.activity, "Fix the login bug")
    awaitUntil { chat.sessionKey.value == "catalog-cat-2" && "Sessions" !in texts() }
    awaitUntil { "Fix the login bug" in texts() }
  }

  @Test
  fun renamesPinsMarksUnreadGroupsAndArchivesASession() {
    connectAndOpenSidebar()
    val vm = app.viewModel
    act({ "Alpha renamed" in texts() }) { renameChatSession(vm, entry("alpha"), "Alpha renamed") }
    act({ "📌 Alpha renamed" in texts() }) { togglePinnedChatSession(vm, entry("alpha")) }
    act({ "📌 ● Alpha renamed" in texts() }) { toggleUnreadChatSession(vm, entry("alpha")) }
    assertEquals(true, gateway.sessions.meta("alpha").pinned)
    assertEquals(true, gateway.sessions.meta("alpha").unread)

    act({ "Work" in texts() }) { setChatSessionCategory(vm, entry("beta"), "Work") }
    assertEquals(listOf("Work", "Beta"), texts().dropWhile { it != "Work" }.take(2))

    act({ "Beta" !in texts() }) { archiveChatSession(vm, entry("beta")) }
    assertTrue(gateway.sessions.meta("beta").archived)
    assertTrue("beta" in gateway.chat.sessions.keys.map { it.substringAfter('/') })
  }

  @Test
  fun forksAndDeletesASession() {
    connectAndOpenSidebar()
    var opened = false
    act({ opened && chat.sessionKey.value.startsWith("fork-") }) { forkAndOpenChat(app.viewModel, entry("alpha"), onOpenChat = { opened = true }) }
    val fork = chat.sessionKey.value
    awaitUntil { "Alpha (fork)" in texts() && "about Alpha" in texts() }

    val target = entry(fork).toActionTarget(app.runtime.selectedEndpoint.value!!.stableId)
    act({ "Alpha (fork)" !in texts() }) { deleteSession(app.viewModel, target) }
    assertFalse(gateway.chat.sessions.keys.any { it.endsWith("/$fork") })
    assertEquals("main", chat.sessionKey.value)
  }

  @Test
  fun renamesAndDeletesAGroup() {
    connectAndOpenSidebar()
    val vm = app.viewModel
    act({ entry("alpha").category == "Team" }) { setChatSessionCategory(vm, entry("alpha"), "Team") }
    act({ entry("beta").category == "Team" }) { setChatSessionCategory(vm, entry("beta"), "Team") }
    val gatewayId = app.runtime.selectedEndpoint.value!!.stableId
    act({ "Crew" in texts() && "Team" !in texts() }) { renameSessionGroup(vm, SessionGroupActionTarget("Team", gatewayId), "Crew") }

    act({ "Crew" !in texts() }) { deleteSessionGroup(vm, "Crew", SessionGroupActionTarget("Crew", gatewayId)) }
    assertTrue("Alpha" !in texts() && "Beta" !in texts())
    assertFalse(gateway.chat.sessions.keys.any { it.endsWith("/alpha") || it.endsWith("/beta") })
  }

  @Test
  fun reordersASessionByDraggingItsRow() {
    connectAndOpenSidebar()
    // The main session joins the list (first, as the newest) once the gateway has it.
    fun sessionKeys(keys: List<String>) = keys.filter { it != "main" }
    assertEquals(listOf("alpha", "beta"), sessionKeys(chat.sessions.value.map { it.key }))
    val (root, node) = findNode { it.config.getOrNull(SemanticsProperties.Text)?.any { text -> text.text == "Alpha" } == true }
    val bounds = node.boundsInRoot
    val x = bounds.center.x
    var y = bounds.center.y
    val view = root as View
    val down = SystemClock.uptimeMillis()
    fun touch(action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
    touch(MotionEvent.ACTION_DOWN)
    // Held past the long-press timeout (its timer runs in real time), then dragged down by more
    // than the 40 dp step.
    repeat(10) {
      Thread.sleep(80)
      ShadowLooper.idleMainLooper(80, TimeUnit.MILLISECONDS)
    }
    repeat(6) {
      y += 10f
      touch(MotionEvent.ACTION_MOVE)
      ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
    }
    touch(MotionEvent.ACTION_UP)
    awaitUntil { sessionKeys(chat.sessions.value.map { it.key }) == listOf("beta", "alpha") }
    val sent = gateway.sessions.received.last { it.first == "sessions.reorder" }.second["keys"] as JsonArray
    assertEquals(listOf("beta", "alpha"), sessionKeys(sent.map { (it as JsonPrimitive).content }))
  }

  private fun roots(view: View): List<ViewRootForTest> = when (view) {
    is ViewRootForTest -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
    else -> emptyList()
  }

  private fun findNode(match: (SemanticsNode) -> Boolean): Pair<ViewRootForTest, SemanticsNode> {
    settleCompose()
    fun find(node: SemanticsNode): SemanticsNode? = node.takeIf(match) ?: node.children.firstNotNullOfOrNull(::find)
    return roots(app.activity.window.decorView).firstNotNullOf { root ->
      root.measureAndLayoutForTest()
      find(root.semanticsOwner.unmergedRootSemanticsNode)?.let { root to it }
    }
  }

  private fun clickDescription(description: String) {
    val (_, node) = findNode { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true }
    generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
    settleCompose()
  }
}
