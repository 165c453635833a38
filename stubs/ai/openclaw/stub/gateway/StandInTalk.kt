// Stands in for the gateway's voice methods (Talk relay sessions, spoken replies, voice changes,
// realtime tool results): it answers from what it is sent —
// the transcript it receives, the audio bytes it counts — and keeps what it saw for tests to read.
package ai.openclaw.stub.gateway

import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

/** What the stand-in's voice methods saw. */
class TalkStandIn {
  /** A relay session opened by `talk.session.create`. */
  class Session(val id: String, val params: JsonObject) {
    val audioBytes = AtomicLong()
    @Volatile var closed = false
  }

  val sessions: MutableList<Session> = CopyOnWriteArrayList()
  /** Texts asked of `talk.speak`. */
  val spoken: MutableList<String> = CopyOnWriteArrayList()
  /** `talk.voice.complete` and `talk.session.submitToolResult` params. */
  val voiceCompletions: MutableList<JsonObject> = CopyOnWriteArrayList()
  val toolResults: MutableList<JsonObject> = CopyOnWriteArrayList()
}

private val talkStates = ConcurrentHashMap<StandInGateway, TalkStandIn>()

val StandInGateway.talk: TalkStandIn get() = talkStates.getOrPut(this) { TalkStandIn() }

/** The agent's answer to a message: it repeats what it heard. */
/** The chat reply of the stand-in chat (StandInChat) to [message]. */
fun standInReply(message: String) = "You said: $message"

/** The transcript of a transcription session that received [audioBytes] of audio. */
fun standInTranscript(audioBytes: Long) = "heard $audioBytes bytes of audio"

fun StandInGateway.installTalk() {
  val state = talk
  answer("talk.session.create") { call ->
    val params = call.params ?: throw StandInGateway.Rejection("INVALID_REQUEST", "invalid talk.session.create params")
    val session = TalkStandIn.Session(UUID.randomUUID().toString(), params)
    state.sessions += session
    buildJsonObject { put("sessionId", JsonPrimitive(session.id)) }
  }
  answer("talk.session.appendAudio") { call ->
    val session = state.session(call.params)
    val audio = call.params?.string("audioBase64") ?: throw StandInGateway.Rejection("INVALID_REQUEST", "no audio")
    session.audioBytes.addAndGet(Base64.getDecoder().decode(audio).size.toLong())
    // A realtime session's model speaks each chunk back as its output.
    if (session.params.string("mode") != "transcription") {
      call.client.event("talk.event", buildJsonObject {
        put("sessionId", JsonPrimitive(session.id))
        put("type", JsonPrimitive("audio"))
        put("audioBase64", JsonPrimitive(audio))
      })
    }
    buildJsonObject { put("ok", JsonPrimitive(true)) }
  }
  answer("talk.session.close") { call ->
    val session = state.session(call.params)
    session.closed = true
    buildJsonObject {
      put("ok", JsonPrimitive(true))
      // A transcription session's transcript tells what it heard: the audio it counted.
      if (session.params.string("mode") == "transcription") put("transcript", JsonPrimitive(standInTranscript(session.audioBytes.get())))
    }
  }
  answer("talk.session.acknowledgeMark") { call ->
    state.session(call.params)
    buildJsonObject { put("ok", JsonPrimitive(true)) }
  }
  answer("talk.session.submitToolResult") { call ->
    state.session(call.params)
    state.toolResults += call.params!!
    buildJsonObject { put("ok", JsonPrimitive(true)) }
  }
  answer("talk.voice.complete") { call ->
    state.voiceCompletions += call.params ?: throw StandInGateway.Rejection("INVALID_REQUEST", "talk.voice.complete needs params")
    buildJsonObject { put("ok", JsonPrimitive(true)) }
  }
  answer("talk.speak") { call ->
    val text = call.params?.string("text") ?: throw StandInGateway.Rejection("INVALID_REQUEST", "talk.speak needs text")
    state.spoken += text
    buildJsonObject {
      put("audioBase64", JsonPrimitive(Base64.getEncoder().encodeToString(silentWav(durationMs = 60L * text.length))))
      put("outputFormat", JsonPrimitive("pcm_16000"))
      put("mimeType", JsonPrimitive("audio/wav"))
      put("fileExtension", JsonPrimitive("wav"))
    }
  }
}

private fun TalkStandIn.session(params: JsonObject?): TalkStandIn.Session {
  val id = params?.string("sessionId")
  return sessions.firstOrNull { it.id == id && !it.closed } ?: throw StandInGateway.Rejection("NOT_FOUND", "no open talk session $id")
}

/** A mono 16 kHz PCM WAV of silence lasting [durationMs]. */
private fun silentWav(durationMs: Long): ByteArray {
  val dataSize = (16_000 * 2 * durationMs / 1000).toInt()
  val buffer = java.nio.ByteBuffer.allocate(44 + dataSize).order(java.nio.ByteOrder.LITTLE_ENDIAN)
  buffer.put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
  buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
  buffer.put("data".toByteArray()).putInt(dataSize)
  return buffer.array()
}

private fun JsonObject.string(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull
