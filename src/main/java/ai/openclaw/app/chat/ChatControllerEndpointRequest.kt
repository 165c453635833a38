/*
 * Turns the session's endpoint-addressed request into a suspend function of gateway key, method
 * and params JSON, throwing GatewayRequestNotEnqueued without sending anything while the gateway
 * is not ready.
 */
package ai.openclaw.app.chat

import ai.openclaw.app.gateway.GatewayRequestNotEnqueued
import ai.openclaw.app.gateway.GatewaySession

internal class ChatControllerEndpointRequest(
  private val isGatewayReady: () -> Boolean,
  private val session: GatewaySession,
) : suspend (String, String, String) -> String {
  override suspend fun invoke(
    gatewayKey: String,
    method: String,
    paramsJson: String,
  ): String {
    if (!isGatewayReady()) {
      throw GatewayRequestNotEnqueued("Agent discovery is not ready")
    }
    return session.requestForEndpoint(gatewayKey, method, paramsJson)
  }
}
