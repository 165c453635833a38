/*
 * Click callback that, on each invoke, turns the session into an action target using the gateway
 * id read at that moment and stores it in the delete target state.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.chat.ChatSessionEntry
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class DeleteSessionClick(
  private val session: ChatSessionEntry,
  private val activeGatewayStableId: State<String>,
  private val deleteSessionTarget: MutableState<SessionActionTarget?>,
) : () -> Unit {
  override fun invoke() {
    deleteSessionTarget.value = session.toActionTarget(activeGatewayStableId.value)
  }
}
