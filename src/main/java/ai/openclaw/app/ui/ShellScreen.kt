/*
 * Builds the home shell: a modal drawer (the sidebar) over a header and the chat pane, with
 * ShellNavigation owning what Back does. ShellNavigation records each session replaced by
 * openSession in a state list. Back first closes the drawer, and only then pops that list and
 * reselects the popped session. The sidebar lists attention requests, Talk, saved gateways, the
 * chat's sessions and collapsible session catalogs, and every session it opens goes through
 * ShellNavigation. A pending gateway-addition request shows its dialog over the whole shell.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.ContinueSessionCatalogEntry
import ai.openclaw.app.MainViewModel
import ai.openclaw.app.NodeRuntime
import ai.openclaw.app.chat.ChatController
import ai.openclaw.app.i18n.nativeStringResource
import ai.openclaw.app.refreshSessionCatalogs
import ai.openclaw.app.ui.chat.ChatScreen
import ai.openclaw.app.ui.design.ClawTheme
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.window.layout.DisplayFeature
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The shell's back stack: Back first closes the sidebar, then returns to the sessions opened
 * before, one at a time.
 */
class ShellNavigation(
  private val drawerState: DrawerState,
  private val scope: CoroutineScope,
  private val chat: ChatController,
) {
  /**
   * The stack of (session key, agent id) pairs replaced by openSession, newest last. Being a
   * snapshot state list, a change in it recomposes readers of canGoBack.
   */
  private val previous = mutableStateListOf<Pair<String, String>>()

  /**
   * targetValue counts a drawer that is still animating open as open, so Back during the animation
   * closes it.
   */
  val canGoBack: Boolean get() = drawerState.targetValue == DrawerValue.Open || previous.isNotEmpty()

  /** Opens [sessionKey] of [agentId] in the chat pane, remembering the session it replaces. */
  fun openSession(sessionKey: String, agentId: String) {
    // Reopening the session already shown pushes nothing. Opening B while A is shown pushes A;
    // opening A again while A is shown leaves the stack unchanged.
    val current = chat.sessionKey.value to chat.agentId.value
    if (current != sessionKey to agentId) previous += current
    chat.selectSession(sessionKey, agentId)
  }

  fun back() {
    when {
      // Closing the drawer runs in the shell's coroutine scope. This press leaves the session
      // stack untouched.
      drawerState.targetValue == DrawerValue.Open -> scope.launch { closeSidebar(drawerState) }
      // Pops the newest entry and selects it directly, not through openSession, so going back
      // never pushes the session it leaves.
      previous.isNotEmpty() -> previous.removeAt(previous.lastIndex).let { (key, agent) -> chat.selectSession(key, agent) }
    }
  }
}

/**
 * The home screen once a gateway is saved: the chat pane under a header (the sidebar's button, the
 * connection status, Settings), and the sidebar (a drawer) with Talk, the saved gateways, the
 * chat's sessions and the gateway's session catalogs.
 */
@Composable
fun ShellScreen(viewModel: MainViewModel, runtime: NodeRuntime, modifier: Modifier = Modifier) {
  val drawerState = rememberDrawerState(DrawerValue.Closed)
  val scope = rememberCoroutineScope()
  // Keyed on the drawer state and runtime, so a new runtime gets a new, empty back stack.
  val navigation = remember(drawerState, runtime) { ShellNavigation(drawerState, scope, runtime.chat) }
  val connection by viewModel.gatewayConnection.collectAsState()
  val addition by viewModel.gatewayAdditionRequest.collectAsState()
  var features by remember { mutableStateOf(emptyList<DisplayFeature>()) }
  // Display features arrive through this callback and feed the fold-aware layout below.
  rememberWindowDisplayFeatureState { features = it }
  val back = remember(navigation) { ShellNavigationBack(navigation) }
  // Enabled only while there is something to undo, so otherwise the system back gesture falls
  // through to the next handler.
  BackHandler(enabled = navigation.canGoBack) { back() }

  FoldAwareContent(features, modifier) { _ ->
    ModalNavigationDrawer(
      drawerState = drawerState,
      drawerContent = {
        ModalDrawerSheet {
          // The sidebar composes only while it shows or moves.
          if (drawerState.targetValue == DrawerValue.Open || drawerState.currentValue == DrawerValue.Open) {
            // Every sidebar action that should hide the drawer calls this onClose, which closes it
            // in the shell's scope.
            Sidebar(viewModel, runtime, navigation, onClose = { scope.launch { closeSidebar(drawerState) } })
          }
        }
      },
    ) {
      Column(Modifier.fillMaxHeight()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          IconButton(onClick = { scope.launch { openSidebar(drawerState) } }) {
            Icon(Icons.Filled.Menu, contentDescription = nativeStringResource("Open sidebar"))
          }
          Text(connection.statusText, color = ClawTheme.colors.textMuted, style = ClawTheme.type.caption, modifier = Modifier.weight(1f))
          // Opens settings with no page chosen.
          IconButton(onClick = { viewModel.openSettings(null) }) {
            Icon(Icons.Filled.Settings, contentDescription = nativeStringResource("Settings"))
          }
        }
        // weight(1f) gives the chat pane all height left under the header row.
        ChatScreen(viewModel, runtime.chat, Modifier.weight(1f).padding(horizontal = 16.dp))
      }
    }
  }
  // The addition dialog shows while the view model holds a request and disappears when that
  // request goes back to null.
  addition?.let { GatewayAdditionDialog(viewModel, it) }
}

@Composable
private fun Sidebar(viewModel: MainViewModel, runtime: NodeRuntime, navigation: ShellNavigation, onClose: () -> Unit) {
  val scope = rememberCoroutineScope()
  val gateways by viewModel.prefs.gatewayRegistry.entries.collectAsState()
  val selectedEndpoint by runtime.selectedEndpoint.collectAsState()
  val catalogs by runtime.sessionCatalogs.collectAsState()
  // Ids of expanded catalogs. Plain remember, so the set empties each time the sidebar leaves
  // composition, which happens whenever the drawer is fully closed.
  var expandedCatalogs by remember { mutableStateOf(emptySet<String>()) }
  // Refreshes catalogs each time the sidebar is composed for a runtime. Cancellation is rethrown
  // so leaving composition still stops the refresh, while any other failure is swallowed.
  LaunchedEffect(runtime) {
    try {
      runtime.refreshSessionCatalogs()
    } catch (err: CancellationException) {
      throw err
    } catch (_: Throwable) {
      // A gateway without catalogs shows none.
    }
  }
  val approvals by runtime.execApprovals.collectAsState()
  val questions by runtime.chat.questions.collectAsState()
  // One attention row per session and kind (the agent's open questions, pending approvals), oldest first.
  val asked = questions.groupBy { it.record.sessionKey ?: runtime.chat.sessionKey.value }.map { (sessionKey, open) ->
    val first = open.first().record
    SidebarAttentionRequest(SidebarAttentionKind.Question, first.id, sessionKey, first.questions.firstOrNull()?.question.orEmpty(), open.size, first.createdAtMs)
  }
  // Same grouping for approvals. A missing creation time counts as 0, which sorts that row before
  // every timed one.
  val approved = approvals.groupBy { it.sessionKey ?: runtime.chat.sessionKey.value }.map { (sessionKey, pending) ->
    SidebarAttentionRequest(SidebarAttentionKind.Approval, pending.first().id, sessionKey, pending.first().command, pending.size, pending.first().createdAtMs ?: 0L)
  }
  // Ascending time puts the oldest request at the top.
  val attention = (asked + approved).sortedBy(SidebarAttentionRequest::createdAtMs)
  Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
    if (attention.isNotEmpty()) SidebarHeading(nativeStringResource("Needs attention"))
    attention.forEach { request ->
      SidebarText(
        text = if (request.count > 1) "${request.preview} (+${request.count - 1})" else request.preview,
        modifier = Modifier.clickable {
          // Opens the request's session under the agent currently selected in the chat.
          navigation.openSession(request.sessionKey, runtime.chat.agentId.value)
          onClose()
        },
      )
    }
    SidebarHeading(nativeStringResource("Talk"))
    Column(Modifier.padding(horizontal = 16.dp)) { TalkPanel(viewModel) }
    SidebarHeading(nativeStringResource("Gateways"))
    gateways.forEach { entry ->
      val selected = entry.stableId == selectedEndpoint?.stableId
      SidebarText(
        text = entry.name,
        muted = !selected,
        modifier = Modifier.semantics { this.selected = selected }.clickable { viewModel.switchGatewayFromSidebar(entry.stableId) },
      )
    }
    // Sets the addition request, which shows the shell's dialog, and closes the drawer.
    SidebarText(nativeStringResource("Add Gateway"), Modifier.clickable { viewModel.requestGatewayAddition(); onClose() })
    SidebarSessions(viewModel, runtime, navigation, onOpened = onClose)
    catalogs.map { SidebarCatalogSection(it, it.id in expandedCatalogs) }.forEach { section ->
      SidebarHeading(
        section.catalog.label,
        Modifier.clickable {
          // Toggles this catalog's id in the expanded set, so only expanded sections list their
          // hosts.
          expandedCatalogs = if (section.expanded) expandedCatalogs - section.catalog.id else expandedCatalogs + section.catalog.id
        },
      )
      if (section.expanded) {
        section.catalog.hosts.forEach { host ->
          SidebarText(host.errorText?.let { "${host.label} · $it" } ?: host.label, muted = !host.connected)
          host.workspaces.forEach { workspace ->
            SidebarText(workspace.label, muted = true, modifier = Modifier.padding(start = 12.dp))
            workspace.sessions.forEach { entry ->
              SidebarText(
                entry.title,
                modifier =
                  Modifier.padding(start = 24.dp).clickable {
                    // Runs as a sidebar action, so a failure shows in the error line. The drawer
                    // closes only when the entry reports it was opened.
                    scope.launchSidebarAction { ContinueSessionCatalogEntry(entry, viewModel) { opened -> if (opened) onClose() }.run() }
                  },
              )
            }
          }
        }
      }
    }
  }
}

@Composable
internal fun SidebarHeading(text: String, modifier: Modifier = Modifier) {
  Text(text, modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), style = ClawTheme.type.section)
}

@Composable
internal fun SidebarText(text: String, modifier: Modifier = Modifier, muted: Boolean = false) {
  Text(
    text,
    modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
    style = ClawTheme.type.body,
    color = if (muted) ClawTheme.colors.textMuted else ClawTheme.colors.text,
  )
}
