// Stands in for the gateway's agent questions: an agent asking the user (`question.requested`),
// and the answer or skip coming back (`question.resolve`, then `question.resolved`).
package ai.openclaw.stub.gateway

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

class StandInQuestions internal constructor(private val gateway: StandInGateway) {
  /** Question record id -> the `question.resolve` params that settled it. */
  val resolved = ConcurrentHashMap<String, JsonObject>()

  /** The agent asks one [question] with [options] in [sessionKey]; returns the record's id. */
  fun ask(sessionKey: String, header: String, question: String, options: List<String>): String {
    val id = UUID.randomUUID().toString()
    val now = System.currentTimeMillis()
    gateway.emit("question.requested", buildJsonObject {
      put("id", JsonPrimitive(id))
      put("sessionKey", JsonPrimitive(sessionKey))
      put("createdAtMs", JsonPrimitive(now))
      put("expiresAtMs", JsonPrimitive(now + 600_000))
      put("status", JsonPrimitive("pending"))
      put("questions", JsonArray(listOf(buildJsonObject {
        put("questionId", JsonPrimitive("q1"))
        put("header", JsonPrimitive(header))
        put("question", JsonPrimitive(question))
        put("options", JsonArray(options.map { buildJsonObject { put("label", JsonPrimitive(it)) } }))
      })))
    })
    return id
  }

  internal fun install() {
    gateway.answer("question.resolve") { call ->
      val params = call.params ?: throw StandInGateway.Rejection("INVALID_REQUEST", "question.resolve needs params")
      val id = (params["id"] as? JsonPrimitive)?.contentOrNull ?: throw StandInGateway.Rejection("INVALID_REQUEST", "no id")
      resolved[id] = params
      gateway.emit("question.resolved", buildJsonObject { put("id", JsonPrimitive(id)) })
      buildJsonObject { put("ok", JsonPrimitive(true)) } as JsonElement
    }
  }
}

private val questionStates = ConcurrentHashMap<StandInGateway, StandInQuestions>()

/** This gateway's agent questions. */
val StandInGateway.questions: StandInQuestions get() = questionStates.getOrPut(this) { StandInQuestions(this) }

/** Registers the question methods on this gateway (called from its init). */
internal fun StandInGateway.installQuestions() = questions.install()
