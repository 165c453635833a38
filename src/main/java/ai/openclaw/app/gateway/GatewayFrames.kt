/*
 * Builds and reads the JSON frames exchanged with the gateway. gatewayRequestFrame turns an
 * outgoing call into request text, and the JsonObject helpers turn an incoming response frame into
 * an RpcResult with typed error details. All parsing goes through gatewayJson, which ignores
 * unknown keys, so extra fields from the gateway do not break decoding. The field readers are
 * lenient: a missing or wrongly typed field becomes null, false or an empty list instead of an
 * error.
 */
package ai.openclaw.app.gateway

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/*
 * The frame envelope, one JSON text message each way:
 *   request  {"type":"req","id":…,"method":…,"params":…}
 *   response {"type":"res","id":…,"ok":true,"payload":…} or {"type":"res","id":…,"ok":false,"error":GatewayProtocolError}
 *   event    {"type":"event","event":…,"payload":…}
 */

internal val gatewayJson = Json { ignoreUnknownKeys = true }

/**
 * paramsJson is parsed rather than pasted in as text, so it must be valid JSON or
 * parseToJsonElement throws. A null paramsJson leaves out the params key. Example: id "a", method
 * "ping" and null params give {"type":"req","id":"a","method":"ping"}.
 */
internal fun gatewayRequestFrame(id: String, method: String, paramsJson: String?): String =
  buildJsonObject {
    put("type", JsonPrimitive("req"))
    put("id", JsonPrimitive(id))
    put("method", JsonPrimitive(method))
    if (paramsJson != null) put("params", gatewayJson.parseToJsonElement(paramsJson))
  }.toString()

/**
 * Null when the key is absent, holds an object or array, or holds JSON null. A number or boolean
 * comes back as its text, so 5 gives "5".
 */
internal fun JsonObject.string(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull

/** The result a response frame carries; an error frame keeps the gateway's error details. */
internal fun JsonObject.toRpcResult(): GatewaySession.RpcResult {
  // Only an ok that reads as boolean true counts as success. A missing or non-boolean ok makes the
  // result a failure.
  val ok = (get("ok") as? JsonPrimitive)?.booleanOrNull == true
  val error =
    get("error")?.takeIf { it is JsonObject }?.let {
      val wire = gatewayJson.decodeFromJsonElement(GatewayProtocolError.serializer(), it)
      GatewaySession.ErrorShape(wire.code, wire.message, (wire.details as? JsonObject)?.toGatewayErrorDetails())
    }
  // A successful frame drops any error it carries. The payload is re-serialized JSON, so a JSON
  // null payload becomes the text "null" while a missing payload stays Kotlin null.
  return GatewaySession.RpcResult(ok = ok, payloadJson = get("payload")?.toString(), error = if (ok) null else error)
}

/**
 * canRetryWithDeviceToken and retryable default to false when absent. pauseReconnect stays
 * nullable, so callers can tell a missing value from false. The integer fields are null when
 * absent or not an integer.
 */
internal fun JsonObject.toGatewayErrorDetails(): GatewayErrorDetails {
  fun bool(name: String) = (get(name) as? JsonPrimitive)?.booleanOrNull
  fun int(name: String) = (get(name) as? JsonPrimitive)?.intOrNull
  return GatewayErrorDetails(
    code = string("code"),
    canRetryWithDeviceToken = bool("canRetryWithDeviceToken") == true,
    recommendedNextStep = string("recommendedNextStep"),
    pauseReconnect = bool("pauseReconnect"),
    reason = string("reason"),
    requestId = string("requestId"),
    retryable = bool("retryable") == true,
    clientMinProtocol = int("clientMinProtocol"),
    clientMaxProtocol = int("clientMaxProtocol"),
    expectedProtocol = int("expectedProtocol"),
    minimumProbeProtocol = int("minimumProbeProtocol"),
    clawhubWarning = string("clawhubWarning"),
    missingScope = string("missingScope"),
    requiredScopes = (get("requiredScopes") as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty(),
  )
}

/**
 * Non-primitive entries and JSON nulls are skipped, and a missing or non-array element gives an
 * empty list. For example, ["a", null, 1] gives ["a", "1"].
 */
internal fun stringList(element: JsonElement?): List<String> =
  (element as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
