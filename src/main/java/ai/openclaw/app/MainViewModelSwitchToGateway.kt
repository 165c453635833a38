package ai.openclaw.app

/**
 * Switches to the Gateway with [stableId] and shows the unavailable state
 * when the runtime cannot select it.
 */
internal suspend fun MainViewModel.switchToGatewayAction(
  stableId: String,
  runtime: NodeRuntime,
  isCurrent: NodeRuntime.GatewayConnectionOperation,
) {
  // The same isCurrent operation is passed on to the unavailable state shown.
  if (runtime.switchToGateway(stableId, isCurrent) == GatewayTargetSelection.Unavailable) {
    showUnavailableGateway(isCurrent)
  }
}
