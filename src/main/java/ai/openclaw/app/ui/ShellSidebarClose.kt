/*
 * Closes the sidebar drawer, suspending the caller until the drawer's close animation finishes.
 */
package ai.openclaw.app.ui

import androidx.compose.material3.DrawerState

internal suspend fun closeSidebar(sidebarDrawerState: DrawerState) {
  sidebarDrawerState.close()
}
