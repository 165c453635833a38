package ai.openclaw.app

import ai.openclaw.app.gateway.GatewayNodeInvokeRequest
import ai.openclaw.app.gateway.GatewaySession
import ai.openclaw.app.voice.TalkPttOnceStart
import ai.openclaw.app.voice.parseRealtimeSessionId
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** The chat session voice messages go to: the chat's main session, so they show in its timeline. */
internal fun NodeRuntime.voiceSessionKey(): String = chat.mainSessionKey

/** Sends [text] to the voice chat session of the chat's agent as the user; returns the agent run's id. */
internal suspend fun NodeRuntime.sendVoiceChat(text: String): String? {
  val params =
    chat.sessionRequestParams(voiceSessionKey(), chat.agentId.value) {
      put("message", JsonPrimitive(text))
      put("idempotencyKey", JsonPrimitive(UUID.randomUUID().toString()))
    }
  val reply = Json.parseToJsonElement(operatorSession.request("chat.send", params.toString())) as? JsonObject
  return (reply?.get("runId") as? JsonPrimitive)?.contentOrNull
}

/** Routes the operator events voice needs: chat completions, relay events and voice changes. */
internal fun NodeRuntime.onVoiceEvent(event: String, payloadJson: String?) {
  val payload = payloadJson?.let { runCatching { Json.parseToJsonElement(it) as? JsonObject }.getOrNull() } ?: return
  when (event) {
    "chat" -> scope.launch { talkMode.onChatEvent(payload) }
    "talk.event" -> talkMode.onTalkEvent(payload)
    "talk.voice.change" -> {
      val changeId = (payload["changeId"] as? JsonPrimitive)?.contentOrNull ?: return
      val voice = (payload["voice"] as? JsonPrimitive)?.contentOrNull ?: return
      talkMode.onVoiceChange(changeId, voice, (payload["sessionId"] as? JsonPrimitive)?.contentOrNull)
    }
  }
}

/**
 * A push-to-talk command from the gateway: start, once, stop or cancel. A start is refused when a
 * newer command, a change of voice capture owner or a new connection came while it waited.
 * Returns null for other commands.
 */
internal suspend fun NodeRuntime.handleTalkPttCommand(command: String, paramsJson: String?): GatewaySession.InvokeResult? {
  if (!command.startsWith("talk.ptt.")) return null
  val lifecycleEpoch = talkPttLifecycleEpoch.get()
  val commandEpoch = talkPttCommandEpoch.incrementAndGet()
  val ownershipEpoch = synchronized(voiceCaptureOwnershipLock) { voiceCaptureOwnershipEpoch.get() }
  return try {
    when (command) {
      "talk.ptt.start" ->
        voiceCapturePreparationMutex.withLock {
          if (!isTalkPttCommandCurrent(lifecycleEpoch, commandEpoch, ownershipEpoch)) return staleTalkPttCommand()
          GatewaySession.InvokeResult.ok(startTalkPttPayload(lifecycleEpoch, commandEpoch, ownershipEpoch).toJson())
        }
      "talk.ptt.once" -> {
        val started =
          voiceCapturePreparationMutex.withLock {
            if (!isTalkPttCommandCurrent(lifecycleEpoch, commandEpoch, ownershipEpoch)) return staleTalkPttCommand()
            startTalkPttOnce(lifecycleEpoch, commandEpoch, ownershipEpoch)
          }
        val payload =
          when (started) {
            is TalkPttOnceStart.Busy -> started.payload
            is TalkPttOnceStart.Started -> {
              val stopped = started.completion.await()
              stopTalkPttPayload { stopped }
            }
          }
        GatewaySession.InvokeResult.ok(payload.toJson())
      }
      "talk.ptt.stop" -> GatewaySession.InvokeResult.ok(stopTalkPttPayload(::handlePttStop).toJson())
      "talk.ptt.cancel" -> GatewaySession.InvokeResult.ok(stopTalkPttPayload(::handlePttCancel).toJson())
      else -> GatewaySession.InvokeResult.error("INVALID_REQUEST", "unknown command $command")
    }
  } catch (error: CancellationException) {
    throw error
  } catch (error: IllegalStateException) {
    if (!isTalkPttCommandCurrent(lifecycleEpoch, commandEpoch, ownershipEpoch)) staleTalkPttCommand() else throw error
  }
}

private fun staleTalkPttCommand() =
  GatewaySession.InvokeResult.error("STALE_COMMAND", "a newer voice command or capture owner replaced this command")

/** The session id of a `talk.session.create` reply. */
internal fun parseTalkSessionId(response: String): String = parseRealtimeSessionId(response)
