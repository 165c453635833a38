package ai.openclaw.app.ui.design

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Memory
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** The design system's components in the app's theme, for design previews. */
@Composable
internal fun ClawComponentShowcase() {
  ClawTheme { ClawIconBadge(Icons.Filled.Memory, size = 32.dp, iconSize = 16.dp, color = ClawTheme.colors.surfaceRaised) }
}
