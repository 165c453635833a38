/*
 * Calls the supplied suspend handler with the request and returns its result unchanged.
 */
package ai.openclaw.app.gateway

internal suspend fun runInvokeHandler(
  handler: suspend (GatewayNodeInvokeRequest) -> GatewaySession.InvokeResult,
  request: GatewayNodeInvokeRequest,
): GatewaySession.InvokeResult {
  return handler(request)
}
