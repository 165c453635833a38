/*
 * Opens a notification's conversation target on the runtime, then handles whether the gateway was
 * selected, unavailable or retired.
 */
package ai.openclaw.app

internal suspend fun MainViewModel.openConversationNotificationAction(
  target: ConversationNotificationTarget,
  runtime: NodeRuntime,
  isCurrent: NodeRuntime.GatewayConnectionOperation,
) {
  when (val selection = runtime.openConversationNotificationTarget(target, isCurrent)) {
    is GatewayTargetSelection.Selected -> {
      // Acts only while both the operation and the selection remain current.
      if (isCurrent() && selection.isCurrent()) {
        runtime.finishGatewayConnectionOperation(isCurrent, true)
        _requestedHomeDestination.value = HomeDestination.Chat
      }
    }
    GatewayTargetSelection.Unavailable -> showUnavailableGateway(isCurrent)
    GatewayTargetSelection.Retired -> Unit
  }
}
