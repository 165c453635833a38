package ai.openclaw.app.wear

import kotlinx.serialization.json.JsonObject

suspend fun pulse(agentId: String): JsonObject {
  // Always throws for any agentId, so callers must handle WearProxyGatewayException.
  throw WearProxyGatewayException("unavailable", "Agent Pulse is unavailable")
}
