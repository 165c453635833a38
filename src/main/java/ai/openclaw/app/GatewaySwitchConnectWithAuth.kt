/*
 * Suspend function connecting a given runtime to the captured endpoint, sending token, bootstrap
 * token and password, each possibly null, as one GatewayConnectAuth, and forwarding the operation
 * as isCurrent.
 */
package ai.openclaw.app

import ai.openclaw.app.gateway.GatewayEndpoint

internal class GatewaySwitchConnectWithAuth(
  private val endpoint: GatewayEndpoint,
  private val token: String?,
  private val bootstrapToken: String?,
  private val password: String?,
) : suspend (NodeRuntime, NodeRuntime.GatewayConnectionOperation) -> Unit {
  override suspend fun invoke(runtime: NodeRuntime, isCurrent: NodeRuntime.GatewayConnectionOperation) {
    runtime.connectSwitchingGateway(
      endpoint = endpoint,
      auth = NodeRuntime.GatewayConnectAuth(token, bootstrapToken, password),
      isCurrent = isCurrent,
    )
  }
}
