// Stands in for the gateway's methods a paired watch reaches through the phone (the real gateway is
// a server that commands other machines): the agents list, a session's model, and realtime Talk
// relay sessions whose model answers each audio chunk by speaking it back (`talk.event` audio).
package ai.openclaw.stub.gateway

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

/** What the stand-in's watch-facing methods hold and saw. */
class WearStandIn {
  class TalkSession(val id: String, val params: JsonObject) {
    val audioBytes = AtomicLong()
    @Volatile var closed = false
  }

  /** `agents.list`: (id, name). */
  val agents: MutableList<Pair<String, String>> = CopyOnWriteArrayList(listOf("main" to "Main", "research" to "Research"))
  val talkSessions: MutableList<TalkSession> = CopyOnWriteArrayList()
}

private val wearStates = ConcurrentHashMap<StandInGateway, WearStandIn>()

val StandInGateway.wear: WearStandIn get() = wearStates.getOrPut(this) { WearStandIn() }

fun StandInGateway.installWear() {
  val state = wear
  answer("agents.list") { _ ->
    buildJsonObject {
      put("agents", JsonArray(state.agents.map { (id, name) ->
        buildJsonObject {
          put("id", JsonPrimitive(id))
          put("name", JsonPrimitive(name))
        }
      }))
    }
  }
  answer("talk.session.create") { call ->
    val params = call.params ?: throw StandInGateway.Rejection("INVALID_REQUEST", "invalid talk.session.create params")
    val session = WearStandIn.TalkSession(UUID.randomUUID().toString(), params)
    state.talkSessions += session
    buildJsonObject { put("sessionId", JsonPrimitive(session.id)) }
  }
  answer("talk.session.appendAudio") { call ->
    val session = state.talkSession(call.params)
    val audio = call.params?.string("audioBase64") ?: throw StandInGateway.Rejection("INVALID_REQUEST", "no audio")
    session.audioBytes.addAndGet(java.util.Base64.getDecoder().decode(audio).size.toLong())
    call.client.event("talk.event", buildJsonObject {
      put("sessionId", JsonPrimitive(session.id))
      put("type", JsonPrimitive("audio"))
      put("audioBase64", JsonPrimitive(audio))
    })
    buildJsonObject { put("ok", JsonPrimitive(true)) }
  }
  answer("talk.session.close") { call ->
    state.talkSession(call.params).closed = true
    buildJsonObject { put("ok", JsonPrimitive(true)) }
  }
}

private fun WearStandIn.talkSession(params: JsonObject?): WearStandIn.TalkSession {
  val id = params?.string("sessionId")
  return talkSessions.firstOrNull { it.id == id && !it.closed } ?: throw StandInGateway.Rejection("NOT_FOUND", "no open talk session $id")
}

private fun JsonObject.string(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull
