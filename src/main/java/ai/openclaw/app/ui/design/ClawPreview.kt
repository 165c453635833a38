/*
 * Holds the component showcase as a composable lambda value that renders ClawComponentShowcase.
 */
package ai.openclaw.app.ui.design

import androidx.compose.runtime.Composable

internal object ClawPreview {
  val showcase: @Composable () -> Unit = {
    ClawComponentShowcase()
  }
}
