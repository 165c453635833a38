/*
 * Lists the chat's sessions in the sidebar: ungrouped rows first, then a header and rows for each
 * category. Row and group menus do not act at once for rename, delete or new group; they store a
 * target in state, and a dialog for that target shows until it is confirmed or dismissed. Actions
 * run through launchSidebarAction, which clears and then sets the shared sidebarActionError flow
 * shown above the list. One SidebarRowHost is shared by all rows for drag reordering, and each row
 * keeps its own menu and drag state.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel
import ai.openclaw.app.NodeRuntime
import ai.openclaw.app.chat.ChatSessionEntry
import ai.openclaw.app.i18n.nativeString
import ai.openclaw.app.i18n.nativeStringResource
import ai.openclaw.app.ui.design.ClawTheme
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** The error of the last failed sidebar action, shown atop the session list until the next one. */
internal val sidebarActionError = MutableStateFlow<String?>(null)

/** Runs a sidebar action; a failure shows as the sidebar's error line instead of ending the app. */
internal fun CoroutineScope.launchSidebarAction(action: suspend () -> Unit) = launch {
  // Clearing first means the error line always reflects the latest action, not an older one.
  sidebarActionError.value = null
  try {
    action()
  } catch (err: CancellationException) {
    throw err
  } catch (err: Throwable) {
    // Falls back to a fixed localized message when the exception has no message.
    sidebarActionError.value = err.message ?: nativeString("The action failed.")
  }
}

/**
 * The chat's sessions: ungrouped ones first, then one section per group (category). A row opens
 * its session; its menu holds the row actions; a long press drags it up or down the list.
 */
@Composable
internal fun SidebarSessions(viewModel: MainViewModel, runtime: NodeRuntime, navigation: ShellNavigation, onOpened: () -> Unit) {
  val sessions by runtime.chat.sessions.collectAsState()
  val openKey by runtime.chat.sessionKey.collectAsState()
  val selectedEndpoint by runtime.selectedEndpoint.collectAsState()
  // Kept as updated state so click handlers read the gateway at click time, not at first
  // composition. With no endpoint it is the empty string.
  val activeGatewayStableId = rememberUpdatedState(selectedEndpoint?.stableId.orEmpty())
  val error by sidebarActionError.collectAsState()
  val scope = rememberCoroutineScope()
  // Session targets go through SessionActionTargetSaver, so an open dialog survives configuration
  // changes and process death.
  val renameSessionTarget = rememberSaveable(stateSaver = SessionActionTargetSaver) { mutableStateOf(null) }
  val deleteSessionTarget = rememberSaveable(stateSaver = SessionActionTargetSaver) { mutableStateOf(null) }
  val groupSessionTarget = rememberSaveable(stateSaver = SessionActionTargetSaver) { mutableStateOf(null) }
  // The group targets use plain remember, so their dialogs close on a configuration change.
  val renameGroupTarget = remember { mutableStateOf<SessionGroupActionTarget?>(null) }
  val deleteGroupTarget = remember { mutableStateOf<SessionGroupActionTarget?>(null) }
  // One host for all rows, so its generation counter spans the whole list.
  val rowHost = remember { SidebarRowHost() }
  // Groups appear in the order their first session appears in the list.
  val categories = sessions.mapNotNull { it.category }.distinct()

  SidebarHeading(nativeStringResource("Sessions"))
  error?.let { Text(it, modifier = Modifier.padding(horizontal = 16.dp), color = ClawTheme.colors.warning, style = ClawTheme.type.caption) }
  // key(session.key) ties each row's remembered menu and drag state to its session, so state does
  // not jump to another row when the list reorders.
  val rows: @Composable (ChatSessionEntry) -> Unit = { session ->
    key(session.key) {
      SessionRow(
        session = session,
        open = session.key == openKey,
        categories = categories,
        rowHost = rowHost,
        onOpen = {
          navigation.openSession(session.key, session.ownerAgentId ?: runtime.chat.agentId.value)
          onOpened()
        },
        onRename = RenameSessionClick(session, activeGatewayStableId, renameSessionTarget),
        onDelete = DeleteSessionClick(session, activeGatewayStableId, deleteSessionTarget),
        onNewGroup = GroupSessionClick(session, activeGatewayStableId, groupSessionTarget),
        onAction = { action -> scope.launchSidebarAction { action(viewModel) } },
        onFork = { scope.launchSidebarAction { forkAndOpenChat(viewModel, session, onOpened) } },
        onMove = { delta -> scope.launchSidebarAction { viewModel.moveChatSession(session.key, delta) } },
      )
    }
  }
  // Rows with no category come before every group section.
  sessions.filter { it.category == null }.forEach { rows(it) }
  categories.forEach { category ->
    GroupHeader(
      name = category,
      onRename = { renameGroupTarget.value = SessionGroupActionTarget(category, activeGatewayStableId.value) },
      onDelete = { deleteGroupTarget.value = SessionGroupActionTarget(category, activeGatewayStableId.value) },
    )
    sessions.filter { it.category == category }.forEach { rows(it) }
  }

  // Resolves a stored target back to the live session by key. If that session is gone, the rename
  // or group dialog simply does not show.
  fun entry(target: SessionActionTarget?) = target?.let { t -> sessions.firstOrNull { it.key == t.key } }
  // The new name is trimmed, and a name that is blank after trimming is sent as null.
  entry(renameSessionTarget.value)?.let { session ->
    TextDialog(nativeStringResource("Rename session"), session.displayName.orEmpty(), nativeStringResource("Rename"), renameSessionTarget) { name ->
      scope.launchSidebarAction { renameChatSession(viewModel, session, name.trim().ifEmpty { null }) }
    }
  }
  // A blank group name does nothing, though the dialog still closes, because TextDialog clears the
  // target before calling back.
  entry(groupSessionTarget.value)?.let { session ->
    TextDialog(nativeStringResource("New group"), "", nativeStringResource("Move"), groupSessionTarget) { name ->
      if (name.isNotBlank()) scope.launchSidebarAction { setChatSessionCategory(viewModel, session, name.trim()) }
    }
  }
  // Delete works from the stored target itself, so it does not need the session to still be
  // listed.
  deleteSessionTarget.value?.let { target ->
    ConfirmDialog(nativeStringResource("Delete this session?"), deleteSessionTarget) {
      scope.launchSidebarAction { deleteSession(viewModel, target) }
    }
  }
  // A blank name is ignored. Otherwise the group is renamed from target.name to the trimmed text.
  renameGroupTarget.value?.let { target ->
    TextDialog(nativeStringResource("Rename group"), target.name, nativeStringResource("Rename"), renameGroupTarget) { name ->
      if (name.isNotBlank()) scope.launchSidebarAction { renameSessionGroup(viewModel, target, name.trim()) }
    }
  }
  deleteGroupTarget.value?.let { target ->
    ConfirmDialog(nativeStringResource("Delete the group and its sessions?"), deleteGroupTarget) {
      // The stored target carries the group name plus the gateway id captured when the menu was
      // used.
      scope.launchSidebarAction { deleteSessionGroup(viewModel, target.name, target) }
    }
  }
}

@Composable
private fun SessionRow(
  session: ChatSessionEntry,
  open: Boolean,
  categories: List<String>,
  rowHost: SidebarRowHost,
  onOpen: () -> Unit,
  onRename: () -> Unit,
  onDelete: () -> Unit,
  onNewGroup: () -> Unit,
  onAction: (suspend (MainViewModel) -> Unit) -> Unit,
  onFork: () -> Unit,
  onMove: (Int) -> Unit,
) {
  // Each row owns its menu's open flag and page, and the dismiss action closes the menu and resets
  // it to the main page.
  val menuExpanded = remember { mutableStateOf(false) }
  val submenu = remember { mutableStateOf(SessionRowSubmenu.Main) }
  val dismiss = remember { DismissMenuAction(menuExpanded, submenu) }
  val dragOffset = remember { mutableFloatStateOf(0f) }
  val dragGeneration = remember { mutableLongStateOf(0L) }
  val dragging = remember { mutableStateOf(false) }
  // A no-op listener: nothing in the row reacts when a drag starts or stops.
  val onDragActiveChange = rememberUpdatedState<(Boolean) -> Unit> {}
  // The row's move callback is handed to the drag handler as its commit, kept as updated state so
  // the handler sees the latest one.
  val onDragCommit = rememberUpdatedState<((Int) -> Unit)?>(onMove)
  val haptic = LocalHapticFeedback.current
  // 40 dp converted for this screen's density, for example 80 px at density 2.0, and passed as the
  // handler's drag threshold.
  val thresholdPx = with(LocalDensity.current) { 40.dp.toPx() }
  // Stops showing the drag and returns the row to its resting place. It is passed to the drag
  // handler twice.
  val endDrag: () -> Unit = {
    dragging.value = false
    dragOffset.floatValue = 0f
  }
  val items =
    when (submenu.value) {
      SessionRowSubmenu.Main ->
        listOf(
          menuItem("rename", nativeStringResource("Rename"), dismiss, onRename),
          menuItem("pin", if (session.pinned == true) nativeStringResource("Unpin") else nativeStringResource("Pin"), dismiss) {
            onAction { togglePinnedChatSession(it, session) }
          },
          menuItem("unread", if (session.unread == true) nativeStringResource("Mark as read") else nativeStringResource("Mark as unread"), dismiss) {
            onAction { toggleUnreadChatSession(it, session) }
          },
          FoldAwareMenuItem("group", nativeStringResource("Move to group"), { submenu.value = SessionRowSubmenu.Category }),
          menuItem("fork", nativeStringResource("Fork"), dismiss, onFork),
          menuItem("archive", nativeStringResource("Archive"), dismiss) { onAction { archiveChatSession(it, session) } },
          menuItem("delete", nativeStringResource("Delete"), dismiss, onDelete),
        )
      SessionRowSubmenu.Category ->
        categories.filter { it != session.category }.map { category ->
          menuItem("group:$category", category, dismiss) { onAction { setChatSessionCategory(it, session, category) } }
        } + menuItem("group:new", nativeStringResource("New group…"), dismiss, onNewGroup)
    }
  Row(
    verticalAlignment = Alignment.CenterVertically,
    modifier =
      Modifier
        .fillMaxWidth()
        .graphicsLayer { translationY = if (dragging.value) dragOffset.floatValue else 0f }
        .pointerInput(
          session.key,
          SidebarRowDragHandler(
            rowHost, endDrag, endDrag, haptic, dragOffset, dragGeneration, dragging, onDragActiveChange,
            commitOnRelease = false, dragThresholdPx = thresholdPx, currentOnDragCommit = onDragCommit,
          ),
        )
        .clickable(onClick = onOpen),
  ) {
    // Pinned and unread marks are joined with spaces, and an empty mark string is dropped. A
    // pinned session with no display name therefore shows as "📌 key".
    val marks = listOfNotNull(
      if (session.pinned == true) "📌" else null,
      if (session.unread == true) "●" else null,
    ).joinToString(" ")
    SidebarText(
      text = listOf(marks, session.displayName ?: session.key).filter { it.isNotEmpty() }.joinToString(" "),
      muted = !open,
      modifier = Modifier.weight(1f),
    )
    Box {
      IconButton(onClick = { menuExpanded.value = true }) {
        Icon(Icons.Filled.MoreVert, contentDescription = nativeStringResource("Session actions"))
      }
      // Tapping outside the menu also resets it to the main page, so it never reopens on the
      // category page.
      FoldAwareDropdownMenu(expanded = menuExpanded.value, onDismissRequest = dismiss, items = items)
    }
  }
}

/**
 * The menu closes before the action runs, so a dialog the action opens never shows under an open
 * menu.
 */
private fun menuItem(id: String, label: String, dismiss: () -> Unit, action: () -> Unit) =
  FoldAwareMenuItem(id, label, {
    dismiss()
    action()
  })

@Composable
private fun GroupHeader(name: String, onRename: () -> Unit, onDelete: () -> Unit) {
  val menuExpanded = remember { mutableStateOf(false) }
  // Group menus have no submenu; this state exists only because DismissMenuAction needs it.
  val submenu = remember { mutableStateOf(SessionRowSubmenu.Main) }
  val dismiss = remember { DismissMenuAction(menuExpanded, submenu) }
  Row(verticalAlignment = Alignment.CenterVertically) {
    SidebarHeading(name, Modifier.weight(1f))
    Box {
      IconButton(onClick = { menuExpanded.value = true }) {
        Icon(Icons.Filled.MoreVert, contentDescription = nativeStringResource("Group actions"))
      }
      FoldAwareDropdownMenu(
        expanded = menuExpanded.value,
        onDismissRequest = dismiss,
        items =
          listOf(
            menuItem("rename-group", nativeStringResource("Rename group"), dismiss, onRename),
            menuItem("delete-group", nativeStringResource("Delete group"), dismiss, onDelete),
          ),
      )
    }
  }
}

@Composable
private fun <T> TextDialog(title: String, initial: String, confirm: String, target: MutableState<T?>, onConfirm: (String) -> Unit) {
  // Not keyed on initial. The dialog leaves composition once its target is cleared, so each new
  // opening starts again from initial.
  var text by remember { mutableStateOf(initial) }
  AlertDialog(
    onDismissRequest = { target.value = null },
    title = { Text(title) },
    text = { OutlinedTextField(value = text, onValueChange = { text = it }, singleLine = true) },
    confirmButton = {
      TextButton(onClick = {
        target.value = null
        onConfirm(text)
      }) { Text(confirm) }
    },
    dismissButton = { TextButton(onClick = { target.value = null }) { Text(nativeStringResource("Cancel")) } },
  )
}

@Composable
private fun <T> ConfirmDialog(title: String, target: MutableState<T?>, onConfirm: () -> Unit) {
  // Clears the target before onConfirm, so the dialog closes even when the action later fails. The
  // callers captured their target beforehand.
  AlertDialog(
    onDismissRequest = { target.value = null },
    title = { Text(title) },
    confirmButton = {
      TextButton(onClick = {
        target.value = null
        onConfirm()
      }) { Text(nativeStringResource("Delete")) }
    },
    dismissButton = { TextButton(onClick = { target.value = null }) { Text(nativeStringResource("Cancel")) } },
  )
}
