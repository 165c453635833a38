/*
 * Holds the stable ids to disconnect and the endpoints resolved per key.
 */
package ai.openclaw.app

import ai.openclaw.app.gateway.GatewayEndpoint

internal data class BackgroundGatewayFleetPlan(
  val disconnectStableIds: List<String>,
  val resolvedEndpoints: Map<String, GatewayEndpoint>,
)
