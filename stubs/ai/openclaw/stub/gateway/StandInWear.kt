// Stands in for the gateway's agents list, which a paired watch reaches through the phone (the real
// gateway is a server that commands other machines). A session's model and the realtime Talk relay
// come from the stand-in chat (StandInChat.kt) and the stand-in voice methods (StandInTalk.kt).
package ai.openclaw.stub.gateway

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** What the stand-in's watch-facing methods hold and saw. */
class WearStandIn {
  /** `agents.list`: (id, name). */
  val agents: MutableList<Pair<String, String>> = CopyOnWriteArrayList(listOf("main" to "Main", "research" to "Research"))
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
}
