/*
 * Semantics block that, only for a selected gateway, sets the accessibility state description to
 * the connection's status label; unselected entries leave it untouched.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.GatewayConnectionDisplay
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.stateDescription

internal class GatewayStatusSemantics(
  private val selected: Boolean,
  private val connection: GatewayConnectionDisplay,
) : (SemanticsPropertyReceiver) -> Unit {
  override fun invoke(semantics: SemanticsPropertyReceiver) {
    if (selected) {
      semantics.stateDescription = gatewayStatusLabel(connection)
    }
  }
}
