/*
 * Declares the commands this phone node offers, builds the connect parameters that advertise them,
 * and routes each gateway invoke request to a handler. dispatchNodeInvoke parses the params into a
 * JsonObject, which is empty when they are absent or malformed, and matches the command against
 * NodeCommand. Unmatched commands go to handleTalkPttCommand, and its null result is treated as an
 * unknown command. Each handler first checks a permission or the sharing preference, applies
 * defaults and clamps to the parameters, and calls its data source. It then returns the encoded
 * list or record under a single key of a JSON object.
 */
package ai.openclaw.app

import ai.openclaw.app.gateway.GatewayNodeInvokeRequest
import ai.openclaw.app.gateway.GatewaySession.InvokeResult
import ai.openclaw.app.node.AndroidPermissionSnapshot
import ai.openclaw.app.node.CalendarAddRequest
import ai.openclaw.app.node.CalendarEventRecord
import ai.openclaw.app.node.CalendarEventsRequest
import ai.openclaw.app.node.DeviceAppEntry
import ai.openclaw.app.node.EncodedPhotoPayload
import ai.openclaw.app.node.readAndroidPermissionSnapshot
import android.Manifest
import java.util.TimeZone
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** The node commands this phone offers, each answered by its handler in [dispatchNodeInvoke]. */
internal object NodeCommand {
  const val CalendarEvents = "calendar.events"
  const val CalendarAdd = "calendar.add"
  const val AppsList = "apps.list"
  const val PhotosLatest = "photos.latest"
  const val ScreenSnapshot = "screen.snapshot"

  /** Push-to-talk, answered by [handleTalkPttCommand]. */
  val TalkPtt = listOf("talk.ptt.start", "talk.ptt.stop", "talk.ptt.once", "talk.ptt.cancel")

  /**
   * This list is sent as "commands" in the connect params, so a command added here is advertised
   * and must also be routed in dispatchNodeInvoke.
   */
  val all = listOf(CalendarEvents, CalendarAdd, AppsList, PhotosLatest, ScreenSnapshot) + TalkPtt
}

private val nodeJson = Json { ignoreUnknownKeys = true }
/**
 * Used only for the screen snapshot, and only when the request carries no timeout.
 */
private const val DEFAULT_INVOKE_TIMEOUT_MS = 15_000L
/**
 * One day in milliseconds: 86,400,000.
 */
private const val DAY_MS = 24 * 60 * 60 * 1000L

/** What the node tells the gateway when it connects: its capabilities, commands and permissions. */
internal fun NodeRuntime.nodeConnectParams(): Map<String, JsonElement> {
  // voiceWake is appended only when voiceWakeCapabilityChecker returns true; the other four
  // capabilities are always listed.
  val caps = listOf("calendar", "apps", "photos", "screen") + listOfNotNull("voiceWake".takeIf { voiceWakeCapabilityChecker() })
  // The flags are fixed here: of the four, only photos is passed as enabled.
  val permissions = readAndroidPermissionSnapshot(appContext, smsEnabled = false, callLogEnabled = false, photosEnabled = true, backgroundLocationEnabled = false)
  return mapOf(
    "caps" to JsonArray(caps.map(::JsonPrimitive)),
    "commands" to JsonArray(NodeCommand.all.map(::JsonPrimitive)),
    "permissions" to nodeJson.encodeToJsonElement(AndroidPermissionSnapshot.serializer(), permissions),
  )
}

/** The voice wake capability is offered while the microphone may be used. */
internal fun NodeRuntime.isVoiceWakeCapabilityEnabled(): Boolean = hasPermission(appContext, Manifest.permission.RECORD_AUDIO)

/** Answers one node invoke request of the gateway; a command the phone does not offer is an error. */
internal suspend fun NodeRuntime.dispatchNodeInvoke(request: GatewayNodeInvokeRequest): InvokeResult {
  // Unparseable or non-object params become an empty object so the handlers fall back to their
  // defaults; the screen snapshot receives the raw paramsJson instead.
  val params = request.paramsJson?.let { runCatching { nodeJson.parseToJsonElement(it) as? JsonObject }.getOrNull() }
    ?: JsonObject(emptyMap())
  return when (request.command) {
    NodeCommand.CalendarEvents -> calendarEvents(params)
    NodeCommand.CalendarAdd -> calendarAdd(params)
    NodeCommand.AppsList -> listApps(params)
    NodeCommand.PhotosLatest -> latestPhotos(params)
    NodeCommand.ScreenSnapshot ->
      InvokeResult.ok(
        requestSystemAgentScreenshot(request.command, request.paramsJson ?: "{}", request.timeoutMs ?: DEFAULT_INVOKE_TIMEOUT_MS) { it() },
      )
    else ->
      handleTalkPttCommand(request.command, request.paramsJson)
        ?: InvokeResult.error("INVALID_REQUEST", "command not offered by this node: ${request.command}")
  }
}

private fun NodeRuntime.calendarEvents(params: JsonObject): InvokeResult {
  if (!calendarDataSource.hasReadPermission()) return permissionRequired("calendar read")
  // The default window runs from now to seven days later with up to 50 events; for example,
  // startMs 0 gives endMs 604,800,000.
  val startMs = params.long("startMs") ?: System.currentTimeMillis()
  val request = CalendarEventsRequest(startMs, params.long("endMs") ?: (startMs + 7 * DAY_MS), params.int("limit") ?: 50, params.long("calendarId"))
  val events = calendarDataSource.events(request)
  return ok("events", nodeJson.encodeToJsonElement(ListSerializer(CalendarEventRecord.serializer()), events))
}

private fun NodeRuntime.calendarAdd(params: JsonObject): InvokeResult {
  if (!calendarDataSource.hasWritePermission()) return permissionRequired("calendar write")
  // A blank title counts as missing.
  val title = params.string("title")?.takeIf(String::isNotBlank)
  val startMs = params.long("startMs")
  if (title == null || startMs == null) return InvokeResult.error("INVALID_REQUEST", "calendar.add needs a title and startMs")
  val isAllDay = params.boolean("isAllDay") ?: false
  val request =
    CalendarAddRequest(
      title = title,
      startMs = startMs,
      endMs = params.long("endMs") ?: (startMs + if (isAllDay) DAY_MS else 60 * 60 * 1000L),
      isAllDay = isAllDay,
      timeZoneId = params.string("timeZoneId") ?: if (isAllDay) "UTC" else TimeZone.getDefault().id,
      location = params.string("location"),
      notes = params.string("notes"),
      calendarId = params.long("calendarId"),
      calendarTitle = params.string("calendarTitle"),
    )
  return ok("event", nodeJson.encodeToJsonElement(CalendarEventRecord.serializer(), calendarDataSource.add(request)))
}

private fun NodeRuntime.listApps(params: JsonObject): InvokeResult {
  // This check reads an app preference, not an Android permission, yet reports the same
  // PERMISSION_REQUIRED code.
  if (!prefs.installedAppsSharingEnabled.value) {
    return InvokeResult.error("PERMISSION_REQUIRED", "installed apps sharing is off on this phone")
  }
  val apps = deviceAppSource.listApps(includeNonLaunchable = params.boolean("includeNonLaunchable") ?: false)
  return ok("apps", nodeJson.encodeToJsonElement(ListSerializer(DeviceAppEntry.serializer()), apps))
}

private fun NodeRuntime.latestPhotos(params: JsonObject): InvokeResult {
  if (!hasPhotoReadPermission(appContext)) return permissionRequired("photo library")
  val photos =
    photoSource.latest(
      limit = (params.int("limit") ?: 1).coerceIn(1, 10),
      maxWidth = (params.int("maxWidth") ?: 1600).coerceAtLeast(1),
      quality = (params.int("quality") ?: 85).coerceIn(1, 100),
    )
  return ok("photos", nodeJson.encodeToJsonElement(ListSerializer(EncodedPhotoPayload.serializer()), photos))
}

private fun permissionRequired(what: String) = InvokeResult.error("PERMISSION_REQUIRED", "$what permission not granted on this phone")

/**
 * This wraps the value under one key, so ok("apps", list) yields {"apps":[...]}.
 */
private fun ok(key: String, value: JsonElement) = InvokeResult.ok(buildJsonObject { put(key, value) }.toString())

/**
 * An absent or non-primitive field gives null, so a value of the wrong type falls back to the
 * caller's default.
 */
private fun JsonObject.primitive(name: String): JsonPrimitive? = get(name) as? JsonPrimitive

private fun JsonObject.string(name: String): String? = primitive(name)?.contentOrNull

private fun JsonObject.long(name: String): Long? = primitive(name)?.longOrNull

private fun JsonObject.int(name: String): Int? = primitive(name)?.intOrNull

private fun JsonObject.boolean(name: String): Boolean? = primitive(name)?.booleanOrNull
