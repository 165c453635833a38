package ai.openclaw.app.ui

import androidx.compose.runtime.MutableState

/**
 * Function object that closes the session row menu by passing its two states to dismissMenu.
 */
internal class DismissMenuAction(
  private val menuExpanded: MutableState<Boolean>,
  private val submenu: MutableState<SessionRowSubmenu>,
) : () -> Unit {
  override fun invoke() {
    dismissMenu(menuExpanded, submenu)
  }
}
