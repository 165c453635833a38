package ai.openclaw.app

import ai.openclaw.app.gateway.GatewayRequestRejected
import ai.openclaw.app.gateway.GatewaySession
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

/** An agent of the connected gateway (`agents.list`). */
data class GatewayAgent(val id: String, val name: String? = null)

/** The agents that can be picked: each id once, blank ids left out. */
internal fun selectableAgents(agents: List<GatewayAgent>): List<GatewayAgent> =
  agents.filter { it.id.isNotBlank() }.distinctBy { it.id }

/** A request on the operator session for the watch; a null or absent payload is null. */
internal suspend fun GatewaySession.requestWearGateway(method: String, params: JsonObject): JsonElement? =
  Json.parseToJsonElement(request(method, params.toString())).takeUnless { it is JsonNull }

/** The connected gateway's agents, from `agents.list`. */
internal suspend fun GatewaySession.loadGatewayAgents(): List<GatewayAgent> {
  val payload = Json.parseToJsonElement(request("agents.list", "{}")) as? JsonObject ?: return emptyList()
  return (payload["agents"] as? JsonArray).orEmpty().mapNotNull { agent ->
    val fields = agent as? JsonObject ?: return@mapNotNull null
    val id = (fields["id"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
    GatewayAgent(id, (fields["name"] as? JsonPrimitive)?.contentOrNull)
  }
}
