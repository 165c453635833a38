package ai.openclaw.app.wear

import ai.openclaw.app.NodeApp
import ai.openclaw.app.NodeRuntime
import ai.openclaw.app.awaitUntil
import ai.openclaw.app.gateway.GatewayEndpoint
import ai.openclaw.stub.gateway.StandInGateway
import ai.openclaw.stub.gateway.chat
import ai.openclaw.stub.gateway.talk
import ai.openclaw.stub.gateway.wear
import ai.openclaw.stub.wear.StandInWearable
import ai.openclaw.wear.shared.WEAR_REALTIME_CHANNEL_PATH
import ai.openclaw.wear.shared.WEAR_REQUEST_PATH
import ai.openclaw.wear.shared.WEAR_RESPONSE_PATH
import ai.openclaw.wear.shared.WearDecodeResult
import ai.openclaw.wear.shared.WearMessage
import ai.openclaw.wear.shared.WearRealtimeAudioFrameType
import ai.openclaw.wear.shared.readWearRealtimeFrame
import ai.openclaw.wear.shared.writeWearRealtimeFrame
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WearProxyTest {
  private val gateway = StandInGateway(token = "secret").start()
  private val app = RuntimeEnvironment.getApplication() as NodeApp
  private val wearable = StandInWearable(app)
  private lateinit var runtime: NodeRuntime
  private lateinit var service: WearProxyListenerService

  @Before
  fun connect() {
    app.wearableClients = { wearable.clients }
    runtime = app.ensureBackgroundRuntime()
    val endpoint = GatewayEndpoint.manual(gateway.host, gateway.port, tls = false, contextPath = "")
    // runBlocking holds setup until the connect call returns, and the assertion below requires it
    // to end connected.
    runBlocking { runtime.connectSwitchingGateway(endpoint, NodeRuntime.GatewayConnectAuth("secret", null, null), runtime.beginGatewayConnectionOperation()) }
    assertTrue(runtime.connection.value.isConnected)
    // The service is created only after the runtime is connected, so requests it handles find a
    // live gateway.
    service = Robolectric.buildService(WearProxyListenerService::class.java).create().get()
  }

  @After
  fun close() {
    // The runtime disconnects before the gateway closes.
    runtime.disconnect()
    gateway.close()
  }

  /**
   * For example, params("agentId" to "research") gives {"agentId":"research"}.
   */
  private fun params(vararg pairs: Pair<String, String>) = JsonObject(pairs.associate { (name, value) -> name to JsonPrimitive(value) })

  private fun request(id: String, method: String, params: JsonObject): WearMessage {
    wearable.deliverMessage(service, WEAR_REQUEST_PATH, WearMessage.request(id, method, params).encode())
    // The replies are read right after delivery, so the reply must already be sent. single throws
    // if no reply, or more than one, carries this id.
    return replies().single { it.id == id }
  }

  /**
   * Every sent payload must decode successfully, or the cast fails the test.
   */
  private fun replies() = wearable.sent.map { (WearMessage.decode(it.data) as WearDecodeResult.Success).message }

  @Test
  fun aWatchRequestReachesTheGatewayAndItsReplyGoesBackToThatWatch() {
    val reply = request("r1", "gateway.request", buildJsonObject { put("method", JsonPrimitive("health")) })
    assertEquals(true, reply.ok)
    assertEquals("operator", reply.result!!.jsonObject["role"]!!.jsonPrimitive.content)
    val sent = wearable.sent.single()
    // The reply goes to the watch node that asked, on the response path, and it is the only
    // message sent.
    assertEquals(listOf(wearable.watchNodeId, WEAR_RESPONSE_PATH), listOf(sent.nodeId, sent.path))
  }

  @Test
  fun aRequestOnAnotherPathIsIgnoredAndAnUndecodableOneAnswersItsFailure() {
    // Even a disconnect request is neither answered nor acted on when it arrives off the request
    // path.
    wearable.deliverMessage(service, "/openclaw/wear/v1/other", WearMessage.request("r1", "connection.disconnect").encode())
    assertTrue(wearable.sent.isEmpty())
    assertTrue(runtime.connection.value.isConnected)
    // Truncated JSON gets a failed reply whose message is the decode failure reason's name.
    wearable.deliverMessage(service, WEAR_REQUEST_PATH, "{\"version\":1,".encodeToByteArray())
    val reply = replies().single()
    assertEquals(false, reply.ok)
    assertEquals(listOf("decode_failed", "Malformed"), listOf(reply.error!!.code, reply.error!!.message))
  }

  @Test
  fun theWatchSelectsAnAgentAndAModel() {
    // The test waits for the gateway's agent list before selecting one.
    awaitUntil { runtime.gatewayAgents.value.isNotEmpty() }
    assertTrue(request("a1", "agent.select", params("agentId" to "research")).result!!.jsonObject["selected"]!!.jsonPrimitive.boolean)
    assertEquals("research", runtime.chat.agentId.value)
    // The chat is now the research agent's: the model goes to its main session.
    val model = request("m1", "session.model", params("sessionKey" to "main", "modelRef" to "standin/echo-large"))
    assertTrue(model.result!!.jsonObject["applied"]!!.jsonPrimitive.boolean)
    // The model is looked up under agent "research", not the default agent "main".
    assertEquals("standin/echo-large", gateway.chat.session("main", "research").model)
  }

  @Test
  fun aRealtimeTalkChannelCarriesAudioBothWaysAndClosingItRetiresTheAttempt() {
    val start = request("t1", "talk.start", params("sessionKey" to "main", "attemptId" to "attempt-1", "language" to "en"))
    val session = gateway.talk.sessions.single()
    assertEquals(session.id, start.result!!.jsonObject["sessionId"]!!.jsonPrimitive.content)
    // The channel path is the realtime prefix plus the attempt id from talk.start, which ties the
    // channel to attempt-1.
    val channel = wearable.openChannel(service, WEAR_REALTIME_CHANNEL_PATH + "attempt-1")
    val audio = ByteArray(3200) { it.toByte() }
    writeWearRealtimeFrame(channel.output, WearRealtimeAudioFrameType.INPUT_PCM, audio)
    // The frame is read on another thread with a 15-second limit, so a missing reply fails the
    // test instead of hanging it.
    val output = Executors.newSingleThreadExecutor().submit<Any?> { readWearRealtimeFrame(channel.input) }.get(15, TimeUnit.SECONDS)
    output as ai.openclaw.wear.shared.WearRealtimeAudioFrame
    assertEquals(WearRealtimeAudioFrameType.OUTPUT_PCM, output.type)
    assertArrayEquals(audio, output.payload)
    // The gateway's talk session counted exactly the 3200 input bytes.
    assertEquals(3200L, session.audioBytes.get())
    channel.output.close()
    // Closing the watch's output must close the talk session and the phone's end of the channel,
    // and clear the runtime's realtime snapshot.
    awaitUntil { session.closed && channel.closedByPhone }
    assertNull(runtime.wearRealtimeTalkSnapshot.value)
  }
}
