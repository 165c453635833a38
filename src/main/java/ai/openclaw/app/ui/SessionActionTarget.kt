package ai.openclaw.app.ui

import ai.openclaw.app.chat.ChatSessionEntry
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.Saver

/** The session a row action (rename, delete, group) waits to be confirmed for, on [gatewayStableId]. */
data class SessionActionTarget(
  val key: String,
  val ownerAgentId: String?,
  val gatewayStableId: String,
)

/** A session group (category) a group action waits to be confirmed for. */
data class SessionGroupActionTarget(
  val name: String,
  val gatewayStableId: String?,
)

/** Which part of a session row's menu shows. */
enum class SessionRowSubmenu {
  Main,
  Category,
}

fun ChatSessionEntry.toActionTarget(gatewayStableId: String): SessionActionTarget =
  SessionActionTarget(key, ownerAgentId, gatewayStableId)

/** Saved as [key, gateway, owner agent] (the owner left out when null). */
fun SessionActionTarget.toSavedState(): List<String> = listOfNotNull(key, gatewayStableId, ownerAgentId)

fun sessionActionTargetFromSavedState(value: List<String>): SessionActionTarget? =
  if (value.size !in 2..3) null else SessionActionTarget(value[0], value.getOrNull(2), value[1])

/** Keeps a pending target across configuration changes and process death. */
internal val SessionActionTargetSaver: Saver<SessionActionTarget?, List<String>> =
  Saver(save = { it?.toSavedState() }, restore = SessionActionTargetRestorer)

/** Closes the row menu and returns it to its main page. */
fun dismissMenu(menuExpanded: MutableState<Boolean>, submenu: MutableState<SessionRowSubmenu>) {
  menuExpanded.value = false
  submenu.value = SessionRowSubmenu.Main
}
