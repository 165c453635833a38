package ai.openclaw.app

/**
 * Switches to the Gateway picked in the sidebar and shows the unavailable
 * state when the runtime cannot select it.
 */
internal suspend fun MainViewModel.switchGatewayFromSidebarAction(
  stableId: String,
  runtime: NodeRuntime,
  isCurrent: NodeRuntime.GatewayConnectionOperation,
) {
  // Only the Unavailable result needs handling; other results need nothing more here.
  if (runtime.switchToGateway(stableId, isCurrent) == GatewayTargetSelection.Unavailable) {
    showUnavailableGateway(isCurrent)
  }
}
