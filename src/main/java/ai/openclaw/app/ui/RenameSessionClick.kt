/*
 * Click callback that, on each invoke, turns the session into an action target using the gateway
 * id read at that moment and stores it in the rename target state.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.chat.ChatSessionEntry
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class RenameSessionClick(
  private val session: ChatSessionEntry,
  private val activeGatewayStableId: State<String>,
  private val renameSessionTarget: MutableState<SessionActionTarget?>,
) : () -> Unit {
  override fun invoke() {
    renameSessionTarget.value = session.toActionTarget(activeGatewayStableId.value)
  }
}
