/*
 * Wraps the session's default request as a suspend function of method and params JSON, throwing
 * GatewayRequestNotEnqueued instead of sending while the gateway is not ready.
 */
package ai.openclaw.app.chat

import ai.openclaw.app.gateway.GatewayRequestNotEnqueued
import ai.openclaw.app.gateway.GatewaySession

internal class ChatControllerGatewayRequest(
  private val isGatewayReady: () -> Boolean,
  private val session: GatewaySession,
) : suspend (String, String) -> String {
  override suspend fun invoke(
    method: String,
    paramsJson: String,
  ): String {
    if (!isGatewayReady()) {
      throw GatewayRequestNotEnqueued("Agent discovery is not ready")
    }
    return session.request(method, paramsJson)
  }
}
