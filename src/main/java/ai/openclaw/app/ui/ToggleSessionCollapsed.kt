/*
 * Click callback that toggles one session's key in the collapsed set, assigning a new set each
 * time so Compose state readers see the change.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.chat.ChatSessionEntry
import androidx.compose.runtime.MutableState

private class ToggleSessionCollapsed(
  private val session: ChatSessionEntry,
  private val collapsedSessionKeys: MutableState<Set<String>>,
) : () -> Unit {
  override fun invoke() {
    val collapsed = session.key in collapsedSessionKeys.value
    collapsedSessionKeys.value =
      if (collapsed) collapsedSessionKeys.value - session.key else collapsedSessionKeys.value + session.key
  }
}
