/*
 * Opens the sidebar drawer, suspending the caller until the drawer's open animation finishes.
 */
package ai.openclaw.app.ui

import androidx.compose.material3.DrawerState

internal suspend fun openSidebar(sidebarDrawerState: DrawerState) {
  sidebarDrawerState.open()
}
