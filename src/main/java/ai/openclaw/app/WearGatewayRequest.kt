/*
 * Wraps NodeRuntime as a suspend (method, params) -> JsonElement? that forwards each request to
 * requestWearGateway and passes back its result, which may be null.
 */
package ai.openclaw.app

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private class WearGatewayRequest(
  private val runtime: NodeRuntime,
) : suspend (String, JsonObject) -> JsonElement? {
  override suspend fun invoke(method: String, params: JsonObject): JsonElement? =
    runtime.requestWearGateway(method, params)
}
