/*
 * Connects GatewaySession to a locally started StandInGateway that expects the token secret. The
 * tests check the handshake, reuse of the issued device token, rejection details, request
 * timeouts, presence events, node invokes, media loading and TLS pinning. Every session built here
 * shares one scope, one DeviceIdentityStore and one token store over the same SharedPreferences. A
 * later session therefore has the same device and the token saved by an earlier one. tearDown
 * cancels the scope before closing the gateway.
 */
package ai.openclaw.app.gateway

import ai.openclaw.stub.gateway.StandInGateway
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GatewaySessionTest {
  private val gateway = StandInGateway(token = "secret").start()
  /**
   * A plain non-TLS endpoint with no context path; its stableId keys the stored tokens.
   */
  private val endpoint = GatewayEndpoint.manual(gateway.host, gateway.port, tls = false, contextPath = "")
  private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("gateway", 0)
  private val tokens = SharedPreferencesDeviceAuthTokenStore(prefs)
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /**
   * The default invoke handler answers every node command with an UNAVAILABLE error.
   */
  private fun session(
    role: String = "operator",
    onEvent: (String, String?) -> Unit = { _, _ -> },
    invoke: suspend (GatewayNodeInvokeRequest) -> GatewaySession.InvokeResult = { GatewaySession.InvokeResult.error("UNAVAILABLE", "none") },
  ) = GatewaySession(scope, DeviceIdentityStore(prefs), tokens, role, onEvent = onEvent, invokeHandler = invoke)

  @After
  fun tearDown() {
    scope.cancel()
    gateway.close()
  }

  /**
   * Returns the gateway error carried by GatewayRequestRejected; a block that returns normally
   * fails the test.
   */
  private fun rejection(block: suspend () -> Unit): GatewaySession.ErrorShape =
    try {
      runBlocking { block() }
      throw AssertionError("not rejected")
    } catch (err: GatewayRequestRejected) {
      err.gatewayError
    }

  @Test
  fun connectsAndLaterConnectsAgainWithTheDeviceTokenItWasIssued() = runBlocking {
    val hello = session().connect(endpoint, token = "secret")
    assertEquals(GATEWAY_PROTOCOL_VERSION, hello.protocol)
    assertEquals(gateway.clients.single().deviceId, hello.deviceId)
    // The gateway issued a device token, stored under endpoint, device id and role.
    assertNotNull(tokens.loadToken(endpoint.stableId, hello.deviceId, "operator"))
    // A fresh session without a token connects with the stored device token and keeps the same
    // device id.
    assertEquals(hello.deviceId, session().connect(endpoint).deviceId)
  }

  @Test
  fun refusesAWrongTokenWithTheGatewaysErrorDetails() {
    val error = rejection { session().connect(endpoint, token = "wrong") }
    assertEquals("UNAUTHORIZED", error.code)
    assertEquals("AUTH_TOKEN_MISMATCH", error.details?.code)
    // The details also ask the client to pause reconnecting.
    assertEquals(true, error.details?.pauseReconnect)
  }

  @Test
  fun answersARequestAndTimesOutOneTheGatewayNeverAnswers() = runBlocking {
    val session = session()
    val hello = session.connect(endpoint, token = "secret")
    val health = Json.parseToJsonElement(session.request("health", null)).jsonObject
    assertEquals(hello.deviceId, health["deviceId"]?.jsonPrimitive?.content)
    // Registers a method that never replies.
    gateway.handle("test.unanswered") { }
    // With timeoutMs 300, the unanswered request fails with request timeout.
    assertEquals("request timeout", rejection { session.request("test.unanswered", "{}", timeoutMs = 300) }.message)
  }

  @Test
  fun receivesTheEventOfANodeJoining() = runBlocking {
    val events = Channel<Pair<String, String?>>(Channel.UNLIMITED)
    session(onEvent = { event, payload -> events.trySend(event to payload) }).connect(endpoint, token = "secret")
    // A node session joining produces a presence event on the operator session.
    session(role = "node").connect(endpoint, token = "secret")
    // Skips events until a presence lists a node client; withTimeout fails the test after 5
    // seconds.
    withTimeout(5_000) {
      while (true) {
        val (event, payload) = events.receive()
        val clients = Json.parseToJsonElement(payload!!).jsonObject["clients"] as JsonArray
        if (event == "presence" && clients.any { it.jsonObject["role"] == JsonPrimitive("node") }) break
      }
    }
  }

  @Test
  fun answersANodeInvokeRequestThroughTheHandler() = runBlocking {
    // The handler echoes the command and its params back as the result payload.
    session(role = "node", invoke = { GatewaySession.InvokeResult.ok("""{"command":"${it.command}","params":${it.paramsJson}}""") })
      .connect(endpoint, token = "secret")
    // The gateway invokes the node and waits up to 5 seconds for its answer.
    val result = gateway.invokeNode("device.status", """{"n":1}""").get(5, TimeUnit.SECONDS)
    assertEquals(JsonPrimitive(true), result["ok"])
    assertEquals("""{"command":"device.status","params":{"n":1}}""", result["payloadJSON"]?.jsonPrimitive?.content)
  }

  @Test
  fun loadsAMediaArtifactOnceItsPlaybackRenditionIsReady() = runBlocking {
    val session = session()
    session.connect(endpoint, token = "secret")
    val bytes = ByteArray(3_000) { it.toByte() }
    // One preparing response is set up, so the load has to get past it before the bytes arrive.
    val path = gateway.putMedia("agent:main:main", "main", bytes, "audio/mpeg", preparingResponses = 1)
    val media = session.loadMediaArtifact(endpoint.stableId, "agent:main:main", "main", path, GatewayMediaKind.Audio, true)
    // All 3,000 bytes come back buffered in memory with their MIME type.
    assertArrayEquals(bytes, (media as GatewayLoadedMedia.Buffered).bytes)
    assertEquals("audio/mpeg", media.mimeType)
  }

  @Test
  fun probesATlsEndpointAndConnectsPinnedToItsFingerprint() = runBlocking {
    StandInGateway(tls = true).start().use { tlsGateway ->
      val result = GatewayTlsProbeRunner(scope, { host, port -> probeGatewayTls(host, port) }).probe(tlsGateway.host, tlsGateway.port)
      val fingerprint = tlsGateway.certificateSha256
      assertEquals(fingerprint, result.fingerprintSha256)
      // With no stored pin the decision asks the user; with a matching pin it trusts.
      assertEquals(GatewayTlsTrustDecision.PromptRequired(fingerprint, null), decideGatewayTlsTrust(result, null))
      assertEquals(GatewayTlsTrustDecision.PinnedTrust(fingerprint), decideGatewayTlsTrust(result, fingerprint))
      val tlsEndpoint = GatewayEndpoint.manual(tlsGateway.host, tlsGateway.port, tls = true, contextPath = "")
      // Connects pinned to the fingerprint, without passing a token.
      val hello = session().connect(tlsEndpoint, tlsFingerprintSha256 = fingerprint)
      assertEquals(hello.deviceId, tlsGateway.clients.single().deviceId)
    }
  }
}
