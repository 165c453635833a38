/*
 * Loads and changes the gateway's cron jobs through operator requests and publishes the jobs, the
 * selection, the run history and the action state. Each asynchronous load captures a
 * GatewayDataScope, made of a generation counter and the endpoint's stableId, under
 * gatewayDataScopeLock, and writes its result only if isCurrent still matches. Results from an
 * earlier gateway, or from before resetGatewayData, are therefore dropped. Actions start in
 * startCronAction, which takes cronActionMutex without waiting, and performCronAction maps each
 * action to cron.run, cron.update or cron.remove and returns a notice. Parsers turn gateway JSON
 * into jobs, payload edits, run outcomes and run summaries.
 */
package ai.openclaw.app

import ai.openclaw.app.gateway.gatewayJson
import ai.openclaw.app.i18n.nativeString
import ai.openclaw.app.i18n.nativeText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

// The gateway's cron jobs (the "Automations" settings page) over its cron.* methods.

internal fun NodeRuntime.gatewayDataScope(): GatewayDataScope =
  synchronized(gatewayDataScopeLock) { GatewayDataScope(gatewayDataGeneration, connectedEndpoint?.stableId) }

/**
 * Both parts must match: a bumped generation invalidates a scope even on the same endpoint, and a
 * changed endpoint invalidates it even without a reset. Callers here hold gatewayDataScopeLock.
 */
private fun NodeRuntime.isCurrent(dataScope: GatewayDataScope): Boolean =
  dataScope.generation == gatewayDataGeneration && dataScope.stableId == connectedEndpoint?.stableId

/** A new gateway was selected: its cron data starts empty. */
internal fun NodeRuntime.resetGatewayData() {
  synchronized(gatewayDataScopeLock) {
    // Incrementing makes every scope captured earlier stale, so loads still in flight discard
    // their results.
    gatewayDataGeneration++
    _cronJobs.value = emptyList()
    _cronJobsError.value = null
    _selectedCronJobId.value = null
    _cronRunHistory.value = GatewayCronRunHistoryState.Idle
    _cronActionState.value = GatewayCronActionState.Idle
  }
}

/** Runs [action] on [jobId], or says so when another cron action still holds the lock. */
fun NodeRuntime.startCronAction(jobId: String, action: GatewayCronAction, edit: GatewayCronPayloadEdit? = null) {
  // tryLock does not wait; a second action while one is running only replaces the action state
  // with an Error notice for the new job.
  if (!cronActionMutex.tryLock()) {
    _cronActionState.value =
      GatewayCronActionState.Notice(jobId, nativeText("Another cron action is still finishing."), GatewayCronNoticeKind.Error)
    return
  }
  // The scope is captured before launching, so the action targets the endpoint that was connected
  // when it was requested.
  val actionScope = gatewayDataScope()
  _cronActionState.value = GatewayCronActionState.Running(jobId, action)
  // ATOMIC: the body always starts, so runCronAction always releases the lock taken above.
  scope.launch(start = CoroutineStart.ATOMIC) {
    runCronAction({ dataScope, id -> performCronAction(dataScope, id, action, edit) }, actionScope, jobId, action)
  }
}

private suspend fun NodeRuntime.performCronAction(
  dataScope: GatewayDataScope,
  jobId: String,
  action: GatewayCronAction,
  edit: GatewayCronPayloadEdit?,
): CronActionResult {
  // With no endpoint in the captured scope, this throws with a user-facing message before any
  // request is sent.
  val stableId = dataScope.stableId ?: throw IllegalStateException(nativeString("Connect the gateway to manage automations."))
  // Every request is bound to the captured stableId rather than to whatever endpoint is current
  // when it runs.
  suspend fun send(method: String, params: JsonObject) = operatorSession.requestForEndpoint(stableId, method, params.toString())
  return when (action) {
    GatewayCronAction.Run ->
      when (val outcome = parseCronRunOutcome(send("cron.run", buildJsonObject { put("id", jobId); put("mode", "force") }))) {
        is GatewayCronRunOutcome.Started -> CronActionResult(true, nativeText("Automation started."), GatewayCronNoticeKind.Success)
        is GatewayCronRunOutcome.Skipped -> CronActionResult(false, outcome.reason.messageText, GatewayCronNoticeKind.Info)
        GatewayCronRunOutcome.Rejected ->
          CronActionResult(false, nativeText("Gateway rejected the automation run."), GatewayCronNoticeKind.Error)
      }
    GatewayCronAction.Enable, GatewayCronAction.Disable -> {
      val enabled = action == GatewayCronAction.Enable
      // The patch carries only the enabled flag.
      send("cron.update", buildJsonObject { put("id", jobId); put("patch", buildJsonObject { put("enabled", enabled) }) })
      val message = if (enabled) nativeText("Automation enabled.") else nativeText("Automation paused.")
      CronActionResult(true, message, GatewayCronNoticeKind.Success)
    }
    GatewayCronAction.Delete -> {
      send("cron.remove", buildJsonObject { put("id", jobId) })
      CronActionResult(true, nativeText("Automation deleted."), GatewayCronNoticeKind.Success)
    }
    GatewayCronAction.Update -> {
      // Update requires an edit; calling it without one makes checkNotNull throw
      // IllegalStateException.
      val payload = checkNotNull(edit).toPayloadJson()
      send("cron.update", buildJsonObject { put("id", jobId); put("patch", buildJsonObject { put("payload", payload) }) })
      CronActionResult(true, nativeText("Automation updated."), GatewayCronNoticeKind.Success)
    }
  }
}

/** The wire form of an edited payload; a script is never sent back. */
private fun GatewayCronPayloadEdit.toPayloadJson(): JsonObject =
  when (this) {
    is GatewayCronPayloadEdit.SystemEvent -> buildJsonObject { put("kind", "systemEvent"); put("text", text) }
    is GatewayCronPayloadEdit.AgentTurn -> buildJsonObject {
      put("kind", "agentTurn")
      put("message", message)
      // Blank optional fields are left out of the wire object rather than sent as empty strings.
      model.takeIf(String::isNotBlank)?.let { put("model", it) }
      thinking.takeIf(String::isNotBlank)?.let { put("thinking", it) }
    }
    is GatewayCronPayloadEdit.Command -> buildJsonObject {
      put("kind", "command")
      // argvJson must parse to a JSON array; any other text throws here.
      put("argv", gatewayJson.parseToJsonElement(argvJson).jsonArray)
      cwd.takeIf(String::isNotBlank)?.let { put("cwd", it) }
    }
    is GatewayCronPayloadEdit.ReadOnlyScript ->
      throw IllegalStateException(nativeString("Script payloads are preserved unchanged. Use the CLI to edit this script."))
  }

/**
 * An unknown or missing kind gives null, which leaves the job without an editable payload. Command
 * argv is kept as raw JSON text, or "[]" when absent.
 */
private fun parseCronPayload(payload: JsonObject): GatewayCronPayloadEdit? =
  when (payload.string("kind")) {
    "systemEvent" -> GatewayCronPayloadEdit.SystemEvent(payload.string("text").orEmpty())
    "agentTurn" -> GatewayCronPayloadEdit.AgentTurn(payload.string("message").orEmpty(), payload.string("model").orEmpty(), payload.string("thinking").orEmpty())
    "script" -> GatewayCronPayloadEdit.ReadOnlyScript(payload.string("script").orEmpty())
    "command" -> GatewayCronPayloadEdit.Command(payload["argv"]?.toString() ?: "[]", payload.string("cwd").orEmpty())
    else -> null
  }

internal fun parseCronRunOutcome(payloadJson: String): GatewayCronRunOutcome {
  val payload = gatewayJson.parseToJsonElement(payloadJson).jsonObject
  // A true "ran" wins regardless of the reason field, and runId may be null.
  if (payload.bool("ran") == true) return GatewayCronRunOutcome.Started(payload.string("runId"))
  // Any other reason, including a missing one, ends in Rejected: {"ran":false,"reason":"not-due"}
  // gives Skipped(NotDue), while {"ran":false} gives Rejected.
  val reason = when (payload.string("reason")) {
    "not-due" -> GatewayCronRunSkipReason.NotDue
    "already-running" -> GatewayCronRunSkipReason.AlreadyRunning
    "restart-recovery-pending" -> GatewayCronRunSkipReason.RestartRecoveryPending
    "invalid-spec" -> GatewayCronRunSkipReason.InvalidSpec
    "stopped" -> GatewayCronRunSkipReason.Stopped
    else -> return GatewayCronRunOutcome.Rejected
  }
  return GatewayCronRunOutcome.Skipped(reason)
}

/** Reloads the job list; a failure shows on the page instead of being thrown. */
suspend fun NodeRuntime.refreshCronFromGateway() {
  val dataScope = gatewayDataScope()
  val stableId = dataScope.stableId
  val jobs: List<GatewayCronJob>? =
    try {
      // With no endpoint, jobs stays null and no request is made.
      stableId?.let { id ->
        val payload = gatewayJson.parseToJsonElement(operatorSession.requestForEndpoint(id, "cron.list", """{"includeDisabled":true}"""))
        payload.jsonObject["jobs"]?.jsonArray.orEmpty().map { parseCronJob(it.jsonObject) }
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // Any parse or request failure, including a job without an id, ends as null so the page
      // shows an error.
      null
    }
  synchronized(gatewayDataScopeLock) {
    // A stale scope writes nothing, neither the jobs nor the error.
    if (!isCurrent(dataScope)) return
    // On failure the previously loaded list stays visible next to the error.
    if (jobs != null) _cronJobs.value = jobs
    _cronJobsError.value =
      when {
        // A missing endpoint is checked first, so it takes precedence over a failed load.
        stableId == null -> nativeText("Connect the gateway to load automations.")
        jobs == null -> nativeText("Could not load automations.")
        else -> null
      }
  }
}

private fun parseCronJob(job: JsonObject): GatewayCronJob {
  // A job without an id throws, which fails the whole list load.
  val id = job.string("id") ?: error("cron job without id")
  return GatewayCronJob(
    id = id,
    name = job.string("name") ?: id,
    enabled = job.bool("enabled") ?: true,
    schedule = job["schedule"]?.let { schedule -> (schedule as? JsonObject)?.let { it.string("expr") ?: it.string("kind") } ?: schedule.jsonPrimitive.contentOrNull },
    nextRunAtMs = (job["state"] as? JsonObject)?.long("nextRunAtMs"),
    payload = (job["payload"] as? JsonObject)?.let(::parseCronPayload),
  )
}

/** Selects a job (or none) and loads its run history. */
fun NodeRuntime.selectCronJob(jobId: String?) {
  _selectedCronJobId.value = jobId
  // The history is reset first, so runs of the previous job never appear under the new selection.
  _cronRunHistory.value = GatewayCronRunHistoryState.Idle
  if (jobId != null) reloadCronJobIfSelected(jobId)
}

fun NodeRuntime.clearDeletedCronSelection(jobId: String) {
  // The job is removed locally without waiting for a refresh of the list.
  _cronJobs.value = _cronJobs.value.filterNot { it.id == jobId }
  if (_selectedCronJobId.value == jobId) selectCronJob(null)
}

/** Reloads the run history of [jobId] when it is the selected job. */
fun NodeRuntime.reloadCronJobIfSelected(jobId: String) {
  if (_selectedCronJobId.value != jobId) return
  val dataScope = gatewayDataScope()
  // Loading is published before the request is launched, so the page reflects the reload at once.
  _cronRunHistory.value = GatewayCronRunHistoryState.Loading(jobId)
  scope.launch {
    val state =
      try {
        val stableId = dataScope.stableId ?: throw IllegalStateException(nativeString("Connect the gateway to inspect automation run history."))
        // The request asks for up to 50 run entries for this job.
        val payload = operatorSession.requestForEndpoint(stableId, "cron.runs", buildJsonObject { put("id", jobId); put("limit", 50) }.toString())
        val runs = gatewayJson.parseToJsonElement(payload).jsonObject["entries"]?.jsonArray.orEmpty().map { parseCronRun(it.jsonObject) }
        GatewayCronRunHistoryState.Loaded(jobId, runs)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // The exception's message is preferred, with a generic text only when it has none.
        GatewayCronRunHistoryState.Error(jobId, e.message ?: nativeString("Could not load automation run history."))
      }
    synchronized(gatewayDataScopeLock) {
      // The result is dropped if the gateway changed or another job was selected during the load.
      if (isCurrent(dataScope) && _selectedCronJobId.value == jobId) _cronRunHistory.value = state
    }
  }
}

private fun parseCronRun(run: JsonObject) =
  GatewayCronRunSummary(
    ts = run.long("ts") ?: 0L,
    runId = run.string("runId"),
    status = run.string("status"),
    summary = run.string("summary"),
    error = run.string("error"),
    durationMs = run.long("durationMs"),
    deliveryStatus = run.string("deliveryStatus"),
    sessionKey = run.string("sessionKey"),
    model = run.string("model"),
  )

private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

