package ai.openclaw.app.wear

import ai.openclaw.app.NodeRuntime
import ai.openclaw.app.disconnectWear
import ai.openclaw.app.gateway.GatewayRequestNotEnqueued
import ai.openclaw.app.gateway.GatewayRequestRejected
import ai.openclaw.app.refreshWearGatewayConnection
import ai.openclaw.app.selectWearAgent
import ai.openclaw.app.setWearSessionModel
import ai.openclaw.app.startWearRealtimeTalkSnapshot
import ai.openclaw.wear.shared.WearMessage
import ai.openclaw.wear.shared.WearRealtimeTalkSnapshot
import ai.openclaw.wear.shared.WearReplyTextPage
import ai.openclaw.wear.shared.WearReplyTextStatus
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** A gateway error to return to the watch. */
class WearProxyGatewayException(val code: String, message: String) : Exception(message)

/**
 * Answers one watch request on the app's runtime: it relays gateway requests, selects the agent and
 * a session's model, refreshes or drops the gateway connection and starts realtime Talk for the
 * watch. A gateway the phone is not connected to answers as offline (or incompatible).
 */
class WearProxyController(private val runtime: () -> NodeRuntime) {
  private val json = Json { encodeDefaults = true }

  suspend fun handle(nodeId: String, request: WearMessage): WearMessage {
    val runtime = runtime()
    return try {
      WearMessage.response(request.id, dispatch(runtime, nodeId, request.method.orEmpty(), request.params ?: JsonObject(emptyMap())))
    } catch (err: CancellationException) {
      throw err
    } catch (err: WearProxyGatewayException) {
      WearMessage.failure(request.id, err.code, err.message.orEmpty())
    } catch (err: GatewayRequestRejected) {
      WearMessage.failure(request.id, err.gatewayError.code, err.gatewayError.message)
    } catch (err: GatewayRequestNotEnqueued) {
      val connection = runtime.connection.value
      WearMessage.failure(request.id, wearConnectionFailure(connection.problem?.code, connection.statusText).wireValue, connection.statusText)
    } catch (err: IllegalArgumentException) {
      WearMessage.failure(request.id, "invalid_params", err.message.orEmpty())
    }
  }

  private suspend fun dispatch(runtime: NodeRuntime, nodeId: String, method: String, params: JsonObject): JsonElement =
    when (method) {
      "gateway.request" -> runtime.requestWearGateway(params.string("method"), params["params"] as? JsonObject ?: JsonObject(emptyMap())) ?: JsonNull
      "agent.select" -> flag("selected", runtime.selectWearAgent(params.string("agentId")))
      "session.model" -> flag("applied", runtime.setWearSessionModel(params.string("sessionKey"), params.string("modelRef")))
      "connection.refresh" -> JsonNull.also { runtime.refreshWearGatewayConnection() }
      "connection.disconnect" -> JsonNull.also { runtime.disconnectWear() }
      "talk.start" ->
        runtime.startWearRealtimeTalkSnapshot(
          nodeId = nodeId,
          sessionKey = params.string("sessionKey"),
          attemptId = params.string("attemptId"),
          language = params.optional("language").orEmpty(),
          attemptScopedAudio = params["attemptScopedAudio"]?.asBooleanOrNull() ?: false,
        )?.let(::snapshot) ?: throw WearProxyGatewayException("talk_unavailable", "Realtime Talk did not start")
      "talk.ensure" ->
        ensureRealtimeTalkSession(nodeId, params.string("sessionKey"), params.string("model"), params.string("voice"),
          params["fast"]?.asBooleanOrNull() ?: false)?.let(::snapshot) ?: JsonNull
      "talk.records" -> records(nodeId, params.optional("sessionKey"))?.let(::snapshot) ?: JsonNull
      "capability.refresh" -> flag("refreshed", requestCapabilityRefresh(nodeId))
      "snapshot.request" -> flag("refreshed", requestAuthoritativeSnapshot(nodeId, params.string("agentId")))
      "session.compact" -> JsonNull.also { compactSession() }
      "session.reset" -> JsonNull.also { resetSession() }
      "agent.pulse" -> pulse(params.string("agentId"))
      "reply.text" ->
        json.encodeToJsonElement(
          WearReplyTextPage.serializer(),
          loadCompleteReplyText(params.string("messageId"), params.string("sessionKey"), params.string("agentId"),
            (params["nextOffsetBytes"] as? JsonPrimitive)?.intOrNull ?: 0, params.optional("localeTag").orEmpty()),
        )
      else -> throw WearProxyGatewayException("unknown_method", "Unknown Watch request $method")
    }

  private fun snapshot(snapshot: WearRealtimeTalkSnapshot): JsonElement =
    json.encodeToJsonElement(WearRealtimeTalkSnapshot.serializer(), snapshot)

  private fun flag(name: String, value: Boolean) = buildJsonObject { put(name, JsonPrimitive(value)) }

  private fun JsonObject.optional(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull

  private fun JsonObject.string(name: String): String =
    optional(name)?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("$name is required")

  /**
   * Always false, so no capability refresh is reported for any device.
   */
  private suspend fun requestCapabilityRefresh(deviceId: String): Boolean = false

  /**
   * Always false, whatever deviceId and agentId are passed.
   */
  private suspend fun requestAuthoritativeSnapshot(deviceId: String, agentId: String): Boolean = false

  /**
   * Returns at once without changing any session state.
   */
  private suspend fun compactSession() {
  }

  /**
   * Returns at once, like compactSession; no session is reset.
   */
  private suspend fun resetSession() {
  }

  private suspend fun pulse(agentId: String): JsonObject {
    // Always throws for any agentId, so callers must handle WearProxyGatewayException.
    throw WearProxyGatewayException("unavailable", "Agent Pulse is unavailable")
  }

  /**
   * Always null: all arguments are ignored and no session is opened.
   */
  private suspend fun ensureRealtimeTalkSession(
    deviceId: String,
    sessionKey: String,
    model: String,
    voice: String,
    fast: Boolean,
  ): WearRealtimeTalkSnapshot? = null

  /**
   * Always answers Unsupported, ignoring offset and locale, so no later page follows.
   */
  private suspend fun loadCompleteReplyText(
    messageId: String,
    sessionKey: String,
    agentId: String,
    nextOffsetBytes: Int,
    localeTag: String,
  ): WearReplyTextPage =
    WearReplyTextPage(
      WearReplyTextStatus.Unsupported,
    )

  /**
   * Always null, even when deviceId and sessionKey are both given.
   */
  private suspend fun records(deviceId: String?, sessionKey: String?): WearRealtimeTalkSnapshot? = null
}
