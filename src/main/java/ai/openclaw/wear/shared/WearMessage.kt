package ai.openclaw.wear.shared

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

const val WEAR_PROTOCOL_VERSION = 1
/** The watch sends its requests on this message path… */
const val WEAR_REQUEST_PATH = "/openclaw/wear/v1/request"
/** …and the phone answers each on this one. */
const val WEAR_RESPONSE_PATH = "/openclaw/wear/v1/response"
/** A realtime Talk channel's path: this prefix, then the attempt id. */
const val WEAR_REALTIME_CHANNEL_PATH = "/openclaw/wear/v1/realtime/"
/** The data layer carries messages up to 100 KB. */
const val MAX_WEAR_MESSAGE_BYTES = 96 * 1024
private const val MAX_WEAR_MESSAGE_DEPTH = 32

private val wearJson = Json {
  ignoreUnknownKeys = true
  encodeDefaults = true
  explicitNulls = false
}

/**
 * One message between watch and phone, as UTF-8 JSON: a request ([method], [params]) or the
 * response to the request with the same [id] ([ok] with [result], or [error]; an empty id answers a
 * message that did not decode).
 */
@Serializable
data class WearMessage(
  val version: Int = WEAR_PROTOCOL_VERSION,
  val id: String,
  val method: String? = null,
  val params: JsonObject? = null,
  val ok: Boolean? = null,
  val result: JsonElement? = null,
  val error: WearMessageError? = null,
) {
  fun encode(): ByteArray = wearJson.encodeToString(serializer(), this).encodeToByteArray()

  companion object {
    fun request(id: String, method: String, params: JsonObject? = null) = WearMessage(id = id, method = method, params = params)

    fun response(id: String, result: JsonElement) = WearMessage(id = id, ok = true, result = result)

    fun failure(id: String, code: String, message: String) = WearMessage(id = id, ok = false, error = WearMessageError(code, message))

    fun decode(data: ByteArray): WearDecodeResult {
      if (data.isEmpty()) return WearDecodeResult.Failure(WearDecodeFailureReason.Empty)
      if (data.size > MAX_WEAR_MESSAGE_BYTES) return WearDecodeResult.Failure(WearDecodeFailureReason.TooLarge)
      val text =
        runCatching { data.decodeToString(throwOnInvalidSequence = true) }
          .getOrElse { return WearDecodeResult.Failure(WearDecodeFailureReason.Malformed) }
      if (nestingDepth(text) > MAX_WEAR_MESSAGE_DEPTH) return WearDecodeResult.Failure(WearDecodeFailureReason.TooDeep)
      val element =
        runCatching { wearJson.parseToJsonElement(text) }.getOrElse { return WearDecodeResult.Failure(WearDecodeFailureReason.Malformed) }
      val envelope = element as? JsonObject ?: return WearDecodeResult.Failure(WearDecodeFailureReason.InvalidEnvelope)
      val version =
        (envelope["version"] as? JsonPrimitive)?.intOrNull ?: return WearDecodeResult.Failure(WearDecodeFailureReason.InvalidEnvelope)
      if (version != WEAR_PROTOCOL_VERSION) return WearDecodeResult.Failure(WearDecodeFailureReason.UnsupportedVersion)
      val message =
        runCatching { wearJson.decodeFromJsonElement(serializer(), envelope) }.getOrNull()
          // A request names its method and id; a response has no method (the answer to a message that
          // did not decode has no id).
          ?.takeIf { if (it.method != null) it.ok == null && it.id.isNotBlank() else it.ok != null }
          ?: return WearDecodeResult.Failure(WearDecodeFailureReason.InvalidEnvelope)
      return WearDecodeResult.Success(message)
    }

    /** The deepest nesting of objects and arrays, counted on the text so a deep one is never parsed. */
    private fun nestingDepth(text: String): Int {
      var depth = 0
      var deepest = 0
      var inString = false
      var escaped = false
      for (char in text) {
        when {
          escaped -> escaped = false
          inString && char == '\\' -> escaped = true
          char == '"' -> inString = !inString
          inString -> Unit
          char == '{' || char == '[' -> deepest = maxOf(deepest, ++depth)
          char == '}' || char == ']' -> depth--
        }
      }
      return deepest
    }
  }
}

@Serializable
data class WearMessageError(val code: String, val message: String)
