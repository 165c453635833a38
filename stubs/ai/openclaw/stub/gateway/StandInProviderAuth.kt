// Stands in for the gateway's provider sign-in (an AI provider's sign-in page in the browser and
// the gateway learning how it went): the methods the app's provider sign-in calls.
package ai.openclaw.stub.gateway

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

/**
 * The stand-in chat's one provider, "standin", is signed in at first; while it is not,
 * `models.list` lists none of its models. `providers.auth.start` opens a sign-in with a page;
 * [finishPage] is the user signing in on it; `providers.auth.status` tells pending, complete or
 * expired (after `providers.auth.cancel`).
 */
class StandInProviderAuth internal constructor() {
  @Volatile var signedIn: Boolean = true
  /** Sign-in session id -> its status. */
  val sessions = ConcurrentHashMap<String, String>()

  fun finishPage(sessionId: String) {
    sessions[sessionId] = "complete"
    signedIn = true
  }

  internal fun install(gateway: StandInGateway) {
    gateway.answer("providers.auth.start") {
      val id = UUID.randomUUID().toString()
      sessions[id] = "pending"
      buildJsonObject {
        put("sessionId", JsonPrimitive(id))
        put("url", JsonPrimitive("https://sign-in.standin.invalid/$id"))
      }
    }
    gateway.answer("providers.auth.status") { call -> buildJsonObject { put("status", JsonPrimitive(sessions[call.sessionId()] ?: "expired")) } }
    gateway.answer("providers.auth.cancel") { call ->
      sessions.replace(call.sessionId(), "expired")
      buildJsonObject { put("ok", JsonPrimitive(true)) }
    }
  }

  private fun StandInGateway.Call.sessionId(): String =
    (params?.get("sessionId") as? JsonPrimitive)?.contentOrNull ?: throw StandInGateway.Rejection("INVALID_REQUEST", "no sessionId")
}

private val providerAuths = ConcurrentHashMap<StandInGateway, StandInProviderAuth>()

/** This gateway's provider sign-in state. */
val StandInGateway.providerAuth: StandInProviderAuth get() = providerAuths.getOrPut(this) { StandInProviderAuth() }

/** Registers the provider sign-in methods on this gateway (called from its init). */
internal fun StandInGateway.installProviderAuth() = providerAuth.install(this)
