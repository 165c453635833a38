/*
 * Suspend function that connects a given runtime to the endpoint captured at construction,
 * forwarding the operation as isCurrent.
 */
package ai.openclaw.app

import ai.openclaw.app.gateway.GatewayEndpoint

internal class GatewaySwitchConnect(private val endpoint: GatewayEndpoint) : suspend (NodeRuntime, NodeRuntime.GatewayConnectionOperation) -> Unit {
  override suspend fun invoke(runtime: NodeRuntime, isCurrent: NodeRuntime.GatewayConnectionOperation) {
    runtime.connectSwitchingGateway(
      endpoint = endpoint,
      isCurrent = isCurrent,
    )
  }
}
