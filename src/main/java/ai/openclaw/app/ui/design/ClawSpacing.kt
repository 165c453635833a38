package ai.openclaw.app.ui.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Spacing scale. */
data class ClawSpacing(
  val xxxs: Dp = 4.dp,
  val xxs: Dp = 8.dp,
  val xs: Dp = 12.dp,
  val sm: Dp = 16.dp,
  val lg: Dp = 24.dp,
  val touchTarget: Dp = 48.dp,
  val control: Dp = 36.dp,
  val row: Dp = 48.dp,
  val iconSlot: Dp = 32.dp,
  val icon: Dp = 18.dp,
)
