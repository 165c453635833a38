// Stands in for the gateway's cron scheduler (its cron.* methods): keeps the jobs it is sent
// (cron.add, with their payload), lists, updates (a patch's enabled, name, payload) and removes them, and runs one at once when asked, recording the run
// in the job's history (cron.runs). A disabled job refuses to run; an unknown id is NOT_FOUND.
package ai.openclaw.stub.gateway

import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** The cron jobs one stand-in gateway keeps, in the order they were added. */
class StandInCron {
  class Job(val id: String, var name: String, var enabled: Boolean, val expr: String, @Volatile var payload: JsonObject? = null) {
    val runs = mutableListOf<JsonObject>()
  }

  private val jobs = LinkedHashMap<String, Job>()

  @Synchronized fun jobs(): List<Job> = jobs.values.toList()

  /**
   * In this stub a job is only stored: nothing ever fires it when its expr comes due, unlike a
   * real cron scheduler, which runs each enabled job on its schedule.
   */
  @Synchronized internal fun add(name: String, expr: String, enabled: Boolean, payload: JsonObject?): Job =
    Job(UUID.randomUUID().toString(), name, enabled, expr, payload).also { jobs[it.id] = it }

  @Synchronized internal fun job(id: String?): Job =
    jobs[id] ?: throw StandInGateway.Rejection("NOT_FOUND", "unknown cron job id: $id")

  @Synchronized internal fun remove(id: String?) {
    job(id)
    jobs.remove(id)
  }
}

private val cronByGateway: MutableMap<StandInGateway, StandInCron> = Collections.synchronizedMap(WeakHashMap())

/** The cron jobs this gateway keeps. */
val StandInGateway.cron: StandInCron get() = cronByGateway.getValue(this)

internal fun StandInGateway.installCron() {
  val cron = StandInCron().also { cronByGateway[this] = it }
  fun JsonObject?.text(name: String): String? = (this?.get(name) as? JsonPrimitive)?.contentOrNull
  fun JsonObject?.flag(name: String): Boolean? = (this?.get(name) as? JsonPrimitive)?.booleanOrNull
  fun StandInCron.Job.toJson() = buildJsonObject {
    put("id", id)
    put("name", name)
    put("enabled", enabled)
    put("schedule", buildJsonObject { put("kind", "cron"); put("expr", expr) })
    payload?.let { put("payload", it) }
  }
  answer("cron.list") { call ->
    val all = call.params.flag("includeDisabled") == true
    buildJsonObject { put("jobs", JsonArray(cron.jobs().filter { all || it.enabled }.map { it.toJson() })) }
  }
  answer("cron.add") { call ->
    val name = call.params.text("name")?.takeIf(String::isNotBlank) ?: throw StandInGateway.Rejection("INVALID_REQUEST", "cron.add needs a name")
    val expr = (call.params?.get("schedule") as? JsonObject).text("expr") ?: "0 9 * * *"
    cron.add(name, expr, call.params.flag("enabled") ?: true, call.params?.get("payload") as? JsonObject).toJson()
  }
  answer("cron.update") { call ->
    val job = cron.job(call.params.text("id"))
    val patch = call.params?.get("patch") as? JsonObject
    synchronized(cron) {
      patch.flag("enabled")?.let { job.enabled = it }
      patch.text("name")?.let { job.name = it }
      (patch?.get("payload") as? JsonObject)?.let { job.payload = it }
    }
    job.toJson()
  }
  answer("cron.remove") { call ->
    cron.remove(call.params.text("id"))
    buildJsonObject { put("ok", true); put("removed", true) }
  }
  answer("cron.run") { call ->
    val job = cron.job(call.params.text("id"))
    if (!job.enabled) throw StandInGateway.Rejection("INVALID_REQUEST", "cron job is disabled: ${job.name}")
    val runId = UUID.randomUUID().toString()
    synchronized(cron) {
      // This run only records an entry with a fixed ok status and zero duration, and the job's
      // payload is never carried out, whereas a real run performs the job.
      job.runs.add(0, buildJsonObject {
        put("ts", System.currentTimeMillis())
        put("runId", runId)
        put("status", "ok")
        put("summary", "Ran ${job.name}")
        put("durationMs", 0)
      })
    }
    buildJsonObject { put("ok", true); put("ran", true); put("runId", runId) }
  }
  answer("cron.runs") { call ->
    val job = cron.job(call.params.text("id"))
    buildJsonObject { put("entries", JsonArray(synchronized(cron) { job.runs.toList() })) }
  }
}
