/*
 * Binds one entry to a selection callback, invoking it with that entry's stableId.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.gateway.GatewayRegistryEntry

internal class GatewayEntrySelectAction(
  private val onSelect: (String) -> Unit,
  private val entry: GatewayRegistryEntry,
) : () -> Unit {
  override fun invoke() = onSelect(entry.stableId)
}
