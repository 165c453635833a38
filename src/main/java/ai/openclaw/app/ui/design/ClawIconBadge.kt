/*
 * Draws an icon centred in a circle with a one-dp border in the theme's border colour. The fill
 * comes from the caller, and the icon takes the theme's text colour through the surface's content
 * colour.
 */
package ai.openclaw.app.ui.design

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

/** A decorative icon in a bordered circle of [size]. */
@Composable
fun ClawIconBadge(
  icon: ImageVector,
  modifier: Modifier = Modifier,
  size: Dp,
  iconSize: Dp,
  color: Color,
) {
  // The circle's size comes from [size], while the icon's own size is set separately by
  // [iconSize].
  Surface(
    modifier = modifier.size(size),
    shape = CircleShape,
    color = color,
    contentColor = ClawTheme.colors.text,
    border = BorderStroke(Dp(1f), ClawTheme.colors.border),
  ) {
    Box(contentAlignment = Alignment.Center) {
      // A null content description leaves the icon unannounced by accessibility services.
      Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(iconSize))
    }
  }
}

