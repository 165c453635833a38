/*
 * Builds a JSON params object naming an agent, optionally with its session key as well.
 */
package ai.openclaw.app.chat

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

private data class ChatMetadataScope(val agentId: String, val sessionKey: String) {
  fun params(sessionScoped: Boolean): JsonObject = buildJsonObject {
    put("agentId", JsonPrimitive(agentId))
    // When sessionScoped is false, the sessionKey field is omitted rather than set to null, so the
    // object holds only agentId.
    if (sessionScoped) {
      put("sessionKey", JsonPrimitive(sessionKey))
    }
  }
}
