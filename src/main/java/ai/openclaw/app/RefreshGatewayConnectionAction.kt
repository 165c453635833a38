/*
 * Asks the runtime to refresh its gateway connection for this operation.
 */
package ai.openclaw.app

internal suspend fun refreshGatewayConnectionAction(
  runtime: NodeRuntime,
  isCurrent: NodeRuntime.GatewayConnectionOperation,
) {
  runtime.refreshGatewayConnection(isCurrent)
}
