/*
 * Draws chat timeline system entries as centered separator rows: a label, an optional metric, and
 * a thin rule on each side, with an optional centered body line below. Notices and dividers both
 * pass their fields to one shared private row, so spacing, colors and type stay the same for both
 * kinds.
 */
package ai.openclaw.app.ui.chat

import ai.openclaw.app.i18n.nativeStringResource
import ai.openclaw.app.ui.design.ClawTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.UnfoldLess
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Notices always use the memory icon and never pass a metric, so only the label and an optional
 * body appear.
 */
@Composable
fun ChatSystemNoticeRow(item: ChatTimelineItem.SystemNotice) {
  ChatSystemRow(icon = Icons.Filled.Memory, label = item.label, body = item.body)
}

@Composable
fun ChatSystemDividerRow(item: ChatTimelineItem.SystemDivider) {
  // The `when` is used as an expression, so it must cover every divider kind; a new kind needs an
  // icon here.
  val icon: ImageVector = when (item.kind) {
    SystemDividerKind.Compaction -> Icons.Filled.UnfoldLess
    SystemDividerKind.Reset -> Icons.Filled.Restore
  }
  // The divider's secondary text becomes the body line under the rule.
  ChatSystemRow(icon = icon, label = item.label, metric = item.metric, body = item.secondary)
}

@Composable
private fun ChatSystemRow(
  icon: ImageVector,
  label: String,
  metric: String? = null,
  body: String? = null,
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 10.dp, vertical = 5.dp),
    verticalArrangement = Arrangement.spacedBy(4.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(7.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Both rules take weight 1f, so they split the leftover width equally and keep the icon and
      // label centered.
      HorizontalDivider(
        modifier = Modifier.weight(1f),
        thickness = 0.5.dp,
        color = ClawTheme.colors.border,
      )
      // A null content description leaves the icon out of accessibility output; the label is what
      // gets read.
      Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = ClawTheme.colors.textSubtle,
      )
      Text(
        text = label,
        color = ClawTheme.colors.textMuted,
        style = ClawTheme.type.caption.copy(
          fontWeight = FontWeight.SemiBold,
          letterSpacing = 0.6.sp,
          lineHeight = 13.sp,
        ),
      )
      // The dot and the metric are emitted together, so a null metric leaves no stray dot beside
      // the label.
      if (metric != null) {
        Text(
          text = nativeStringResource("\u00b7"),
          color = ClawTheme.colors.textSubtle,
          style = ClawTheme.type.caption,
        )
        Text(
          text = metric,
          color = ClawTheme.colors.textMuted,
          style = ClawTheme.type.caption,
        )
      }
      HorizontalDivider(
        modifier = Modifier.weight(1f),
        thickness = 0.5.dp,
        color = ClawTheme.colors.border,
      )
    }
    // Blank bodies are skipped as well as null ones, so an empty string adds no line and no extra
    // 4dp gap.
    if (!body.isNullOrBlank()) {
      Text(
        text = body,
        modifier = Modifier.fillMaxWidth(),
        color = ClawTheme.colors.textMuted,
        textAlign = TextAlign.Center,
        style = ClawTheme.type.caption,
      )
    }
  }
}
