/*
 * Runs a node invoke request and sends back its result.
 */
package ai.openclaw.app.gateway

internal suspend fun GatewaySession.Connection.runInvokeEvent(payload: GatewayNodeInvokeRequest) {
  sendInvokeResult(payload.id, payload.nodeId, executeInvokeRequest(payload), payload.timeoutMs)
}
