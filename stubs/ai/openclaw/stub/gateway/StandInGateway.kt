// Stands in for the self-hosted agent gateway the app connects to (a server that commands other
// machines, so it is not run here): a loopback WebSocket and HTTP server on OkHttp's mockwebserver3
// that speaks the app's frames, checks the connect handshake and answers from what it is sent.
package ai.openclaw.stub.gateway

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLSocketFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

/**
 * Frames, one JSON text message each: request {"type":"req",id,method,params}, response
 * {"type":"res",id,ok,payload|error}, event {"type":"event",event,payload}.
 *
 * On open it sends `connect.challenge`; the `connect` request must carry a protocol range that
 * meets 3..4, the device's Ed25519 signature over "connect|nonce|deviceId|role|signedAtMs" and,
 * when the gateway has a [token] or [password], a matching token, password or a device token it
 * issued before. Other methods go to the handler registered for their name ([handle], [answer]);
 * an unknown method is an INVALID_REQUEST error.
 */
class StandInGateway(
  val token: String? = null,
  val password: String? = null,
  val contextPath: String = "",
  /** Serves wss/https with a self-signed certificate of its own (see [renewCertificate]). */
  private val tls: Boolean = false,
) : Closeable {
  /** One request from a client; the handler answers it now or later, or never. */
  class Call(val client: Client, val id: String, val method: String, val params: JsonObject?) {
    fun respond(payload: JsonElement) = client.send(buildJsonObject {
      put("type", JsonPrimitive("res"))
      put("id", JsonPrimitive(id))
      put("ok", JsonPrimitive(true))
      put("payload", payload)
    })

    fun fail(code: String, message: String, details: JsonObject? = null) = client.send(buildJsonObject {
      put("type", JsonPrimitive("res"))
      put("id", JsonPrimitive(id))
      put("ok", JsonPrimitive(false))
      put("error", buildJsonObject {
        put("code", JsonPrimitive(code))
        put("message", JsonPrimitive(message))
        if (details != null) put("details", details)
      })
    })
  }

  /** Thrown by an [answer] block to answer with an error. */
  class Rejection(val code: String, message: String, val details: JsonObject? = null) : Exception(message)

  fun interface MethodHandler {
    fun handle(call: Call)
  }

  /** A connected socket; [deviceId] and [role] are set once its connect request was accepted. */
  inner class Client(private val socket: WebSocket, val upgradeHeaders: okhttp3.Headers) {
    @Volatile var nonce: String? = null
    @Volatile var deviceId: String? = null
    @Volatile var role: String? = null
    @Volatile var scopes: List<String> = emptyList()
    /** The accepted connect request's params (a node's caps, commands and permissions among them). */
    @Volatile var connectParams: JsonObject? = null
    val connected: Boolean get() = deviceId != null

    fun send(frame: JsonObject) {
      socket.send(frame.toString())
    }

    fun event(event: String, payload: JsonElement) = send(buildJsonObject {
      put("type", JsonPrimitive("event"))
      put("event", JsonPrimitive(event))
      put("payload", payload)
    })

    /** Drops this client's connection, as a gateway going away does. */
    fun drop() {
      socket.close(1001, "going away")
    }
  }

  @Volatile private var server = MockWebServer()
  @Volatile private var certificate = selfSignedCertificate()

  /** The SHA-256 fingerprint (hex) of the certificate it serves with [tls]. */
  val certificateSha256: String get() = sha256Hex(certificate.certificate.encoded)

  /** Serves a new self-signed certificate from the next connection on, as a gateway whose certificate was replaced. */
  fun renewCertificate() {
    certificate = selfSignedCertificate()
  }

  private fun selfSignedCertificate() = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()

  /** Hands each TLS connection to the current certificate (only the member mockwebserver3 calls). */
  private inner class CurrentCertificateSockets : SSLSocketFactory() {
    private fun current() = HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory()

    override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean): Socket =
      current().createSocket(socket, host, port, autoClose)

    override fun getDefaultCipherSuites(): Array<String> = current().defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = current().supportedCipherSuites

    override fun createSocket(host: String, port: Int): Socket = throw UnsupportedOperationException()

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket = throw UnsupportedOperationException()

    override fun createSocket(host: InetAddress, port: Int): Socket = throw UnsupportedOperationException()

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket = throw UnsupportedOperationException()
  }
  private val json = Json { ignoreUnknownKeys = true }
  private val methods = ConcurrentHashMap<String, MethodHandler>()
  private val clientList = CopyOnWriteArrayList<Client>()
  private val deviceTokens = ConcurrentHashMap<String, String>()
  private val invokes = ConcurrentHashMap<String, CompletableFuture<JsonObject>>()
  private val media = ConcurrentHashMap<String, StoredMedia>()
  private val startedAtMs = System.currentTimeMillis()

  /** Node events received (`node.event` params), oldest first. */
  val nodeEvents: MutableList<JsonObject> = CopyOnWriteArrayList()

  val clients: List<Client> get() = clientList.filter { it.connected }

  /** How many `connect` requests the gateway took, accepted or not. */
  val connectRequests = AtomicInteger()

  /**
   * While true the gateway is away, as when its host is down: its clients are dropped and new sockets refused (503);
   * with [tls] its host refuses connections, and serves again on the same port once it is cleared.
   */
  @Volatile var away = false
    set(value) {
      val changed = value != field
      field = value
      if (value) clientList.forEach { it.drop() }
      if (tls && changed) if (value) server.close() else port.let { server = MockWebServer(); serve(it) }
    }

  val host: String get() = server.hostName
  val port: Int get() = server.port

  init {
    installSettings()
    answer("health") { call ->
      buildJsonObject {
        put("ok", JsonPrimitive(true))
        put("deviceId", JsonPrimitive(call.client.deviceId))
        put("role", JsonPrimitive(call.client.role))
        put("clients", JsonPrimitive(clients.size))
        put("uptimeMs", JsonPrimitive(System.currentTimeMillis() - startedAtMs))
      }
    }
    answer("node.event") { call ->
      val params = call.params ?: throw Rejection("INVALID_REQUEST", "node.event needs params")
      params.string("event") ?: throw Rejection("INVALID_REQUEST", "node.event needs an event")
      nodeEvents += params
      buildJsonObject { put("ok", JsonPrimitive(true)) }
    }
    answer("node.invoke.result") { call ->
      val params = call.params ?: throw Rejection("INVALID_REQUEST", "node.invoke.result needs params")
      val pending = invokes.remove(params.string("id")) ?: throw Rejection("NOT_FOUND", "no such invoke request")
      pending.complete(params)
      buildJsonObject { put("ok", JsonPrimitive(true)) }
    }
    installNodes()
    installChat()
    installSessions()
    installWear()
    installProviderAuth()
    installQuestions()
  }

  fun start(): StandInGateway {
    installTalk()
    // A port given to mockwebserver3 is bound for reuse, so a TLS host back from away can bind it again.
    serve(if (tls) ServerSocket(0).use { it.localPort } else 0)
    return this
  }

  /** Serves on [port] (0: a free one). */
  private fun serve(port: Int) {
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse = route(request)
    }
    if (tls) server.useHttps(CurrentCertificateSockets())
    server.start(port)
  }

  override fun close() {
    server.close()
  }

  /** Registers (or replaces) the handler of [method]. */
  fun handle(method: String, handler: MethodHandler) {
    methods[method] = handler
  }

  /** Registers a handler that answers at once with what [block] returns (or its [Rejection]). */
  fun answer(method: String, block: (Call) -> JsonElement) = handle(method) { call ->
    try {
      call.respond(block(call))
    } catch (rejection: Rejection) {
      call.fail(rejection.code, rejection.message.orEmpty(), rejection.details)
    }
  }

  /** Sends [event] to every connected client. */
  fun emit(event: String, payload: JsonElement) {
    clients.forEach { it.event(event, payload) }
  }

  /**
   * Sends a node invoke request to the connected node [nodeDeviceId] (or the first node) and
   * completes with the node's `node.invoke.result` params.
   */
  fun invokeNode(command: String, paramsJson: String?, timeoutMs: Long = 15_000, nodeDeviceId: String? = null): CompletableFuture<JsonObject> {
    val node = clients.firstOrNull { it.role == "node" && (nodeDeviceId == null || it.deviceId == nodeDeviceId) }
      ?: return CompletableFuture.failedFuture(IllegalStateException("no node connected"))
    val id = UUID.randomUUID().toString()
    val result = CompletableFuture<JsonObject>()
    invokes[id] = result
    node.event("node.invoke.request", buildJsonObject {
      put("id", JsonPrimitive(id))
      put("nodeId", JsonPrimitive(node.deviceId))
      put("command", JsonPrimitive(command))
      if (paramsJson != null) put("paramsJSON", JsonPrimitive(paramsJson))
      put("timeoutMs", JsonPrimitive(timeoutMs))
    })
    return result
  }

  /**
   * Keeps a media artifact of a chat session and returns its ticketed path (relative to the context
   * path). Its playback rendition answers 202 ("preparing") [preparingResponses] times first.
   */
  fun putMedia(sessionKey: String, agentId: String, bytes: ByteArray, mimeType: String, preparingResponses: Int = 0): String {
    val ticket = UUID.randomUUID().toString()
    media[ticket] = StoredMedia(sessionKey, agentId, bytes, mimeType, AtomicInteger(preparingResponses))
    return "/media/$ticket"
  }

  private class StoredMedia(
    val sessionKey: String,
    val agentId: String,
    val bytes: ByteArray,
    val mimeType: String,
    val preparing: AtomicInteger,
  )

  private fun route(request: RecordedRequest): MockResponse {
    val path = request.url.encodedPath
    val root = contextPath.ifEmpty { "/" }
    if (request.headers["Upgrade"].equals("websocket", ignoreCase = true) && path == root) {
      if (away) return MockResponse.Builder().code(503).build()
      return MockResponse.Builder().webSocketUpgrade(SocketListener(request.headers)).build()
    }
    val ticket = path.removePrefix(contextPath).removePrefix("/media/").takeIf { it != path.removePrefix(contextPath) }
    val stored = ticket?.let { media[it] }
    if (request.method != "GET" || stored == null ||
      request.url.queryParameter("sessionKey") != stored.sessionKey ||
      request.url.queryParameter("agentId") != stored.agentId
    ) {
      return MockResponse.Builder().code(404).build()
    }
    if (request.url.queryParameter("rendition") == "playback" && stored.preparing.getAndUpdate { maxOf(0, it - 1) } > 0) {
      return MockResponse.Builder().code(202).build()
    }
    return MockResponse.Builder()
      .code(200)
      .addHeader("Content-Type", stored.mimeType)
      .body(Buffer().write(stored.bytes))
      .build()
  }

  private inner class SocketListener(private val upgradeHeaders: okhttp3.Headers) : WebSocketListener() {
    private val clientsBySocket = ConcurrentHashMap<WebSocket, Client>()

    override fun onOpen(webSocket: WebSocket, response: Response) {
      val client = Client(webSocket, upgradeHeaders)
      clientsBySocket[webSocket] = client
      clientList += client
      client.nonce = UUID.randomUUID().toString()
      client.event("connect.challenge", buildJsonObject {
        put("nonce", JsonPrimitive(client.nonce))
        put("ts", JsonPrimitive(System.currentTimeMillis()))
      })
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
      val client = clientsBySocket[webSocket] ?: return
      val frame = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
      val id = frame?.string("id")
      val method = frame?.string("method")
      if (frame?.string("type") != "req" || id == null || method == null) return
      val call = Call(client, id, method, frame["params"] as? JsonObject)
      when {
        method == "connect" -> connect(call)
        !client.connected -> call.fail("INVALID_REQUEST", "connect first")
        else -> methods[method]?.handle(call) ?: call.fail("INVALID_REQUEST", "unknown method: $method")
      }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
      webSocket.close(1000, null)
      gone(webSocket)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
      gone(webSocket)
    }

    private fun gone(webSocket: WebSocket) {
      val client = clientsBySocket.remove(webSocket) ?: return
      clientList -= client
      if (client.connected) emitPresence()
    }
  }

  private fun connect(call: Call) {
    connectRequests.incrementAndGet()
    val client = call.client
    val params = call.params ?: return call.fail("INVALID_REQUEST", "connect needs params")
    if (client.connected) return call.fail("INVALID_REQUEST", "already connected")
    val minProtocol = (params["minProtocol"] as? JsonPrimitive)?.intOrNull ?: 0
    val maxProtocol = (params["maxProtocol"] as? JsonPrimitive)?.intOrNull ?: 0
    if (maxProtocol < MIN_PROTOCOL || minProtocol > PROTOCOL) {
      return call.fail("PROTOCOL_MISMATCH", "protocol $minProtocol..$maxProtocol not served", buildJsonObject {
        put("code", JsonPrimitive("PROTOCOL_MISMATCH"))
        put("clientMinProtocol", JsonPrimitive(minProtocol))
        put("clientMaxProtocol", JsonPrimitive(maxProtocol))
        put("expectedProtocol", JsonPrimitive(PROTOCOL))
      })
    }
    val role = params.string("role") ?: return call.fail("INVALID_REQUEST", "connect needs a role")
    val device = params["device"] as? JsonObject ?: return call.fail("INVALID_REQUEST", "connect needs a device")
    val deviceId = device.string("id")
    val publicKey = device.string("publicKey")?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
    val signedAtMs = (device["signedAtMs"] as? JsonPrimitive)?.longOrNull
    val proof = "connect|${device.string("nonce")}|$deviceId|$role|$signedAtMs"
    if (deviceId == null || publicKey == null || publicKey.size != 32 || signedAtMs == null ||
      device.string("nonce") != client.nonce || deviceId != sha256Hex(publicKey) ||
      !verifyEd25519(publicKey, proof, device.string("signature"))
    ) {
      return call.fail("DEVICE_AUTH_INVALID", "device identity check failed", buildJsonObject {
        put("code", JsonPrimitive("DEVICE_AUTH_INVALID"))
      })
    }
    val auth = params["auth"] as? JsonObject ?: JsonObject(emptyMap())
    val tokenKey = "$deviceId|$role"
    val deviceTokenOk = auth.string("deviceToken")?.let { it == deviceTokens[tokenKey] } == true
    val sharedGiven = auth.string("token") != null || auth.string("password") != null
    val sharedOk = (token != null && auth.string("token") == token) || (password != null && auth.string("password") == password)
    val open = token == null && password == null
    if (!open && (if (sharedGiven) !sharedOk else !deviceTokenOk)) {
      return call.fail("UNAUTHORIZED", if (sharedGiven) "gateway token mismatch" else "gateway auth required", buildJsonObject {
        put("code", JsonPrimitive(if (sharedGiven) "AUTH_TOKEN_MISMATCH" else "AUTH_REQUIRED"))
        put("canRetryWithDeviceToken", JsonPrimitive(deviceTokens.containsKey(tokenKey)))
        put("recommendedNextStep", JsonPrimitive("update_auth_configuration"))
        put("pauseReconnect", JsonPrimitive(true))
      })
    }
    val scopes = (params["scopes"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
    val deviceToken = deviceTokens.getOrPut(tokenKey) { UUID.randomUUID().toString() }
    client.role = role
    client.scopes = scopes
    client.connectParams = params
    client.deviceId = deviceId
    call.respond(buildJsonObject {
      put("protocol", JsonPrimitive(minOf(PROTOCOL, maxProtocol)))
      put("auth", buildJsonObject {
        put("deviceToken", JsonPrimitive(deviceToken))
        put("role", JsonPrimitive(role))
        put("scopes", JsonArray(scopes.map(::JsonPrimitive)))
      })
      put("sessionRouting", buildJsonObject {
        put("mainSessionKey", JsonPrimitive("agent:main:main"))
        put("mainKey", JsonPrimitive("main"))
      })
    })
    emitPresence()
  }

  /** Tells every connected client who is connected now. */
  private fun emitPresence() {
    emit("presence", buildJsonObject {
      put("clients", JsonArray(clients.map {
        buildJsonObject {
          put("deviceId", JsonPrimitive(it.deviceId))
          put("role", JsonPrimitive(it.role))
        }
      }))
    })
  }

  private fun verifyEd25519(rawPublicKey: ByteArray, payload: String, signatureBase64: String?): Boolean = runCatching {
    // The X.509 form of an Ed25519 key: a fixed header, then the 32 raw bytes.
    val header = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)
    val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(header + rawPublicKey))
    Signature.getInstance("Ed25519").run {
      initVerify(key)
      update(payload.toByteArray(Charsets.UTF_8))
      verify(Base64.getDecoder().decode(signatureBase64))
    }
  }.getOrDefault(false)

  private fun sha256Hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  private fun JsonObject.string(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull

  private companion object {
    const val MIN_PROTOCOL = 3
    const val PROTOCOL = 4
  }
}
