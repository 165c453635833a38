// Stands in for the gateway's user profile and session observers: keeps the preferences it is sent
// (users.prefs.set, read back with users.prefs.get, announced by users.prefs.changed) and the
// session view visibility each client reports (sessions.observer.visibility).
package ai.openclaw.stub.gateway

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** The profile preferences and observer visibility one stand-in gateway keeps. */
class StandInProfile {
  val preferences: MutableMap<String, String> = ConcurrentHashMap()
  /** The last visibility each device reported, by device id. */
  val sessionViewVisible: MutableMap<String, Boolean> = ConcurrentHashMap()
}

private val profileByGateway: MutableMap<StandInGateway, StandInProfile> = Collections.synchronizedMap(WeakHashMap())

val StandInGateway.profile: StandInProfile get() = profileByGateway.getValue(this)

internal fun StandInGateway.installProfile() {
  val profile = StandInProfile().also { profileByGateway[this] = it }
  fun JsonObject?.text(name: String): String? = (this?.get(name) as? JsonPrimitive)?.contentOrNull
  answer("users.prefs.set") { call ->
    val key = call.params.text("key")?.takeIf(String::isNotBlank) ?: throw StandInGateway.Rejection("INVALID_REQUEST", "users.prefs.set needs a key")
    val value = call.params.text("value") ?: throw StandInGateway.Rejection("INVALID_REQUEST", "users.prefs.set needs a value")
    profile.preferences[key] = value
    emit("users.prefs.changed", buildJsonObject { put("key", key); put("value", value) })
    buildJsonObject { put("ok", true) }
  }
  answer("users.prefs.get") { _ ->
    buildJsonObject { put("prefs", buildJsonObject { profile.preferences.forEach { (key, value) -> put(key, value) } }) }
  }
  answer("sessions.observer.visibility") { call ->
    val visible = (call.params?.get("visible") as? JsonPrimitive)?.booleanOrNull
      ?: throw StandInGateway.Rejection("INVALID_REQUEST", "sessions.observer.visibility needs visible")
    profile.sessionViewVisible[call.client.deviceId.orEmpty()] = visible
    buildJsonObject { put("ok", true) }
  }
}

/** The settings issue's stand-ins: cron jobs, the profile and observer visibility. */
internal fun StandInGateway.installSettings() {
  installCron()
  installProfile()
}
