/*
 * One menu entry: id, label and click handler are required; the icon, icon slot and interaction
 * source are optional, and it is enabled by default.
 */
package ai.openclaw.app.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Data-class equality also compares the onClick and iconContent lambdas, by reference.
 */
data class FoldAwareMenuItem(
  val id: String,
  val label: String,
  val onClick: () -> Unit,
  val icon: ImageVector? = null,
  val enabled: Boolean = true,
  val interactionSource: MutableInteractionSource? = null,
  val iconContent: (@Composable () -> Unit)? = null,
)
