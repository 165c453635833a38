/*
 * Runs one role's WebSocket session with a gateway. Each connect builds a Connection, swaps it
 * into currentConnection under notificationLock, and waits for the handshake that the connection's
 * own coroutines drive. Inside a Connection, the socket listener pushes text into an unbounded
 * channel exposed as incomingMessages, and handleMessage completes the pending deferred whose id
 * matches a response or routes an event. The public request paths only use a connection that is
 * CONNECTED and, where asked, bound to the same endpoint stableId. When the transport ends,
 * endTransport fails every pending request as outcome unknown and launches finishTransport with
 * the reason.
 */
package ai.openclaw.app.gateway

import android.os.Build
import android.util.Log
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * One role's session with a gateway over a WebSocket: the connect handshake, requests and their
 * responses, events, node invoke requests and ticketed media. [connect] opens a connection (closing
 * the one before); when its transport ends, [onDisconnected] tells why, and the caller decides when
 * to connect again.
 */
class GatewaySession(
  private val scope: CoroutineScope,
  private val identityStore: DeviceIdentityStore,
  private val deviceAuthStore: DeviceAuthTokenStore,
  val role: String,
  private val scopes: List<String> = emptyList(),
  private val httpClient: OkHttpClient = OkHttpClient(),
  internal val customHeadersProvider: () -> Map<String, String> = { emptyMap() },
  private val ingressAuthorizationFor: (GatewayEndpoint) -> GatewayIngressAuthorization? = { null },
  internal val onDisconnected: (String) -> Unit = {},
  private val onEvent: (event: String, payloadJson: String?) -> Unit = { _, _ -> },
  private val invokeHandler: suspend (GatewayNodeInvokeRequest) -> InvokeResult = {
    InvokeResult.error("UNAVAILABLE", "node commands are not served here")
  },
  /** Extra fields of the connect request (a node's capabilities, commands and permissions), read at each connect. */
  private val connectParams: () -> Map<String, JsonElement> = { emptyMap() },
) {
  // Holds the nonce from the gateway's challenge event, which sendConnect signs into the device
  // proof.
  data class ConnectChallenge(val nonce: String)

  /** The gateway's answer to an accepted connect request. */
  data class ConnectedGateway(
    val endpoint: GatewayEndpoint,
    val protocol: Int,
    val deviceId: String,
    val role: String,
    val scopes: List<String>,
    val sessionRouting: GatewaySessionRouting?,
  )

  // A connection moves from CONNECTING to CONNECTED only through the compareAndSet in sendConnect.
  // Any state can drop to CLOSED, and no path in this class leaves CLOSED.
  enum class ConnectionState { CONNECTING, CONNECTED, CLOSED }

  // code is either the gateway's error code or a local one, such as UNAVAILABLE for timeouts and
  // lost connections. details are filled only from a gateway error frame whose details are an
  // object.
  data class ErrorShape(
    val code: String,
    val message: String,
    val details: GatewayErrorDetails? = null,
  )

  /** A response: [payloadJson] when [ok], else [error]. */
  data class RpcResult(
    val ok: Boolean,
    val payloadJson: String?,
    val error: ErrorShape?,
  )

  /** What the app's handler answers to a node invoke request. */
  data class InvokeResult(
    val ok: Boolean,
    val payloadJson: String? = null,
    val error: ErrorShape? = null,
  ) {
    /**
     * ok carries no error and error carries no payload. sendInvokeResult copies each of these
     * fields into the node.invoke.result params.
     */
    companion object {
      fun ok(payloadJson: String?) = InvokeResult(ok = true, payloadJson = payloadJson)

      fun error(code: String, message: String) = InvokeResult(ok = false, error = ErrorShape(code, message))
    }
  }

  // The absolute media URL plus the headers to send with it, as chosen by resolveHeaders.
  internal data class TicketedMediaRequest(val url: HttpUrl, val headers: Map<String, String>)

  internal val writeLock = Mutex()
  // Guards a connection's socket and socketCreationPending pair and its CONNECTING-to-CONNECTED
  // step, so a close and an accept cannot interleave.
  internal val lifecycleLock = Any()
  // desired and currentConnection change together under this lock, so connect and disconnect each
  // swap them as one step.
  internal val notificationLock = Any()

  // The target the caller last asked for; disconnect sets it to null.
  @Volatile internal var desired: GatewayTarget? = null

  // The newest connection, which may still be CONNECTING or already CLOSED. Request paths check
  // its state before using it.
  @Volatile internal var currentConnection: Connection? = null

  /** Test hook: opens the socket instead of the connection's client. */
  internal var webSocketFactory: ((OkHttpClient, Request, WebSocketListener) -> WebSocket)? = null

  // Replaced after each accepted connect from the hello's pluginSurfaceUrls. Entries whose value
  // is not a primitive are dropped.
  @Volatile var pluginSurfaceUrls: Map<String, String> = emptyMap()
    internal set

  // Replaced after each accepted connect. It is null when the hello has no sessionRouting object.
  @Volatile var sessionRouting: GatewaySessionRouting? = null
    internal set

  // Each disconnect passes the job held here to its own cleanup as previousCleanup, then stores
  // that new cleanup job here.
  private var cleanupJob: Job? = null

  /**
   * Connects to [endpoint] and finishes the handshake; returns the gateway's answer, or throws
   * [GatewayRequestRejected] (with the gateway's error details) when it refuses, or an IOException.
   * A TLS endpoint trusts the system's store unless [tlsFingerprintSha256] pins its certificate.
   */
  suspend fun connect(
    endpoint: GatewayEndpoint,
    token: String? = null,
    bootstrapToken: String? = null,
    password: String? = null,
    tlsFingerprintSha256: String? = null,
  ): ConnectedGateway {
    // Only a TLS endpoint gets TLS params. A null fingerprint there means no pin, so the system
    // trust store applies.
    val target = GatewayTarget(endpoint, if (endpoint.tls) GatewayTlsParams(tlsFingerprintSha256) else null)
    // Building the Connection launches its message pump at once, before any socket exists.
    val connection = Connection(target, token, bootstrapToken, password, ingressAuthorizationFor(endpoint))
    // The old connection is read in the same locked step that installs the new one, so a
    // concurrent connect or disconnect cannot see one change without the other.
    val previous =
      synchronized(notificationLock) {
        desired = target
        currentConnection.also { currentConnection = connection }
      }
    // The previous connection is closed but not joined here, so its teardown may still run while
    // the new one connects.
    previous?.closeQuietly()
    try {
      // The whole handshake run by connect(connection) must finish within CONNECT_TIMEOUT_MS (15
      // 000 ms). A timeout becomes an IOException.
      return withTimeoutOrNull(CONNECT_TIMEOUT_MS) { connect(connection) }
        ?: throw IOException("Gateway did not finish the handshake in time")
    } catch (err: Throwable) {
      // On any failure, including timeout and cancellation, the connection is closed and its work
      // joined under NonCancellable. A cancelled caller therefore still waits for that cleanup
      // before the error propagates.
      withContext(NonCancellable) { CloseConnectionAndJoin(connection)() }
      throw err
    }
  }

  /** Closes the connection; "Offline" goes to [onDisconnected] once its work has ended. */
  fun disconnect() {
    // Clears desired and detaches the current connection in one locked step, mirroring connect.
    val connection =
      synchronized(notificationLock) {
        desired = null
        currentConnection.also { currentConnection = null }
      }
    // closeQuietly returns at once. All waiting happens in the launched cleanup, so disconnect
    // never suspends.
    connection?.closeQuietly()
    // The old job is captured before the field is overwritten, so the new cleanup can be handed
    // it.
    val previous = cleanupJob
    cleanupJob =
      scope.launch {
        ScheduleDisconnectCleanup(
          previousCleanup = previous,
          jobToJoin = null,
          closedConnection = connection,
          session = this@GatewaySession,
        )()
      }
  }

  /** The connection's payload as JSON text; throws [GatewayRequestRejected] on an error or timeout. */
  suspend fun request(method: String, paramsJson: String?, timeoutMs: Long = DEFAULT_REQUEST_TIMEOUT_MS): String =
    requestDetailed(method, paramsJson, timeoutMs).payloadOrThrow()

  /** Like [request], but an error or timeout comes back as the result instead of a throw. */
  suspend fun requestDetailed(method: String, params: String?, timeoutMs: Long = DEFAULT_REQUEST_TIMEOUT_MS): RpcResult {
    // With no live connection this throws instead of returning a failed result. That tells the
    // caller the gateway never saw the request.
    val connection = liveConnection() ?: throw GatewayRequestNotEnqueued("Gateway not connected")
    return connection.request(method, params, timeoutMs, null)
  }

  /** Like [request], sent only if the live connection is still to the endpoint [endpointStableId]. */
  suspend fun requestForEndpoint(
    endpointStableId: String,
    method: String,
    paramsJson: String?,
    timeoutMs: Long = DEFAULT_REQUEST_TIMEOUT_MS,
  ): String {
    // A connection to another endpoint counts as changed even when it is CONNECTED, so a request
    // meant for one gateway is not sent to another.
    val connection = liveConnection(endpointStableId) ?: throw GatewayRequestNotEnqueued("Gateway connection changed")
    return connection.request(method, paramsJson, timeoutMs, null).payloadOrThrow()
  }

  /**
   * Sends a request without waiting for its answer: [onEnqueued] gets the step that hands the frame
   * to the socket; a failure (error, timeout, closed connection) reaches [onFailed] later.
   */
  fun sendRequestFrameForEndpoint(
    endpointStableId: String?,
    method: String,
    paramsJson: String?,
    timeoutMs: Long,
    onEnqueued: (() -> Unit) -> Unit,
    onFailed: (ErrorShape) -> Unit,
  ) {
    // A null endpointStableId matches whatever connection is live.
    val connection = liveConnection(endpointStableId) ?: throw GatewayRequestNotEnqueued("Gateway connection changed")
    // The frame is handed over now, on the caller's thread. If enqueueRequest throws, nothing is
    // launched and onFailed is not called.
    val (id, deferred) = connection.enqueueRequest(method, paramsJson, onEnqueued)
    // Waiting for the response runs as work launched on this connection, so the wait is tied to
    // that connection.
    connection.launchDrainingWork { ReportRequestFrameFailure(timeoutMs, onFailed, connection, id, deferred)() }
  }

  /** A lease on the live connection, so later requests go to that connection or not at all. */
  fun captureRequestLease(): RequestLease? = liveConnection()?.let { RequestLease(it) }

  // Pins one Connection. After a reconnect, the lease's requests still target the old connection
  // and fail there as not enqueued; they do not move to the new one.
  inner class RequestLease internal constructor(
    private val connection: Connection,
  ) {
    /**
     * Stays the endpoint of the captured connection even after the session connects elsewhere.
     */
    val endpointStableId: String? get() = connection.target.endpoint.stableId

    /**
     * True only while the lease's connection is still the session's current one and is CONNECTED.
     */
    fun isCurrent(): Boolean =
      currentConnection === connection && connection.state.get() == ConnectionState.CONNECTED

    /** [onEnqueued], when given, runs the step that hands the frame to the socket (or throws to skip it). */
    suspend fun request(
      method: String,
      paramsJson: String?,
      timeoutMs: Long = DEFAULT_REQUEST_TIMEOUT_MS,
      onEnqueued: ((() -> Unit) -> Unit)? = null,
    ): String = connection.request(method, paramsJson, timeoutMs, onEnqueued).payloadOrThrow()
  }

  /** Sends a node event to the gateway. */
  internal suspend fun sendNodeEvent(event: String, payloadJson: String?): NodeEventSendOutcome {
    // No live connection is reported as DISCONNECTED rather than thrown.
    val connection = liveConnection() ?: return NodeEventSendOutcome.DISCONNECTED
    val params = gatewayJson.encodeToString(GatewayNodeEventParams.serializer(), GatewayNodeEventParams(event, payloadJson = payloadJson))
    val result =
      try {
        // A frame that was never sent also counts as DISCONNECTED. Other throws from request pass
        // through.
        connection.request("node.event", params, DEFAULT_REQUEST_TIMEOUT_MS, null)
      } catch (_: GatewayRequestNotEnqueued) {
        return NodeEventSendOutcome.DISCONNECTED
      }
    return when {
      result.ok -> NodeEventSendOutcome.COMPLETED
      // A lost connection and a gateway refusal can both produce an UNAVAILABLE error. A failed
      // result on a connection that has since closed is therefore reported as DISCONNECTED;
      // anything else is FAILED.
      connection.state.get() == ConnectionState.CLOSED -> NodeEventSendOutcome.DISCONNECTED
      else -> NodeEventSendOutcome.FAILED
    }
  }

  /** An image artifact of a chat session, read whole; null when it can't be had. */
  suspend fun loadImageArtifact(
    endpointStableId: String,
    sessionKey: String,
    agentId: String,
    ticketedPath: String,
  ): GatewayLoadedImage? {
    // Asks for the Image kind without the playback rendition. A streaming or null result gives
    // null here.
    val media = loadMediaArtifact(endpointStableId, sessionKey, agentId, ticketedPath, GatewayMediaKind.Image, false)
    return (media as? GatewayLoadedMedia.Buffered)?.let { GatewayLoadedImage(it.bytes, it.mimeType) }
  }

  /**
   * A media artifact of a chat session at the gateway's [ticketedPath]: read whole when [kind] has a
   * buffer cap, else handed over for streaming. [playbackRendition] asks for the playback rendition,
   * which the gateway may still be preparing (202).
   */
  suspend fun loadMediaArtifact(
    endpointStableId: String,
    sessionKey: String,
    agentId: String,
    ticketedPath: String,
    kind: GatewayMediaKind,
    playbackRendition: Boolean,
  ): GatewayLoadedMedia? {
    // Null when the session is not connected to that endpoint.
    val connection = liveConnection(endpointStableId) ?: return null
    // The session key and agent id are appended as query parameters. For example, "/media/x?t=1"
    // with session "a b" and agent "main" becomes "/media/x?t=1&sessionKey=a+b&agentId=main".
    val separator = if ('?' in ticketedPath) '&' else '?'
    val path = "$ticketedPath${separator}sessionKey=${urlEncode(sessionKey)}&agentId=${urlEncode(agentId)}"
    // A positive buffer cap means the media is read whole on the IO dispatcher. A cap of zero or
    // less means the caller gets a streaming handle.
    if (kind.maximumBufferedBytes > 0) {
      return withContext(Dispatchers.IO) { connection.loadTicketedMediaBuffer(path, playbackRendition, kind) }
    }
    // Null when the path is not gateway-relative; see resolveTicketedMediaRequest.
    val request = connection.resolveTicketedMediaRequest(path, playbackRendition) ?: return null
    // A playback request adds its interceptor to a new client built from the connection's client,
    // so the connection's own client is left unchanged.
    val client =
      if (playbackRendition) connection.client.newBuilder().addInterceptor(GatewayPreparingPlaybackInterceptor()).build() else connection.client
    return GatewayLoadedMedia.Streaming(request.url.toString(), request.headers, client, null, playbackRendition)
  }

  // Returns only the current connection, only when it is CONNECTED, and with a null id matching
  // any endpoint. A connection still in its handshake is never returned, so requests made then
  // fail as not enqueued.
  private fun liveConnection(endpointStableId: String? = null): Connection? =
    currentConnection?.takeIf {
      it.state.get() == ConnectionState.CONNECTED &&
        (endpointStableId == null || it.target.endpoint.stableId == endpointStableId)
    }

  // An ok result with no payload gives the text "null". A failure without an error shape becomes a
  // generic UNAVAILABLE rejection.
  private fun RpcResult.payloadOrThrow(): String =
    if (ok) payloadJson ?: "null" else throw GatewayRequestRejected(error ?: ErrorShape("UNAVAILABLE", "request failed"))

  /** One WebSocket connection attempt to [target] and its life until the transport ends. */
  inner class Connection internal constructor(
    internal val target: GatewayTarget,
    private val token: String?,
    private val bootstrapToken: String?,
    private val password: String?,
    internal val ingressAuthorization: GatewayIngressAuthorization?,
  ) {
    // Starts as CONNECTING. enqueueRequest lets only "connect" through in that state, and every
    // other method only once the state is CONNECTED.
    internal val state = AtomicReference(ConnectionState.CONNECTING)
    // Used for media requests in place of customHeadersProvider when an ingress is present. It is
    // empty until set.
    @Volatile internal var ingressHeaders: Map<String, String> = emptyMap()
    // This deferred is completed by the first challenge event carrying a nonce. connectDeferred is
    // completed by an accepted connect, and joinOwnedWork waits on closedDeferred.
    internal val connectChallengeDeferred = CompletableDeferred<ConnectChallenge>()
    internal val connectDeferred = CompletableDeferred<ConnectedGateway>()
    internal val closedDeferred = CompletableDeferred<Unit>()
    // closeQuietly reads this together with socket under lifecycleLock. While it is true and no
    // socket exists, close leaves ending the transport to the code creating the socket.
    internal var socketCreationPending = false
    internal var transportFinished = false
    internal var socket: WebSocket? = null
    // This is a SupervisorJob child of the session scope's Job. One failed coroutine does not
    // cancel the connection's other work, while cancelling the session scope cancels it all.
    private val job = SupervisorJob(this@GatewaySession.scope.coroutineContext[Job])
    internal val scope = CoroutineScope(this@GatewaySession.scope.coroutineContext + job + Dispatchers.IO)
    internal val ingressCalls: MutableSet<Call> = ConcurrentHashMap.newKeySet()
    // Maps a request id to its waiting deferred. An entry lives from enqueue until request
    // returns, and endTransport fails whatever is left.
    internal val pending = ConcurrentHashMap<String, CompletableDeferred<RpcResult>>()
    // Set together with the CONNECTED step. Until then, events other than the connect challenge
    // are logged and dropped.
    internal val connectResponseAccepted = AtomicBoolean(false)
    @Volatile internal var connectHandshakeJob: Job? = null
    internal val loggerTag = "GatewaySession"
    // Unbounded, so onMessage's trySend never drops a frame for lack of room. Once endTransport
    // closes it, further sends fail without throwing.
    private val incoming = Channel<String>(Channel.UNLIMITED)
    internal val incomingMessages: ReceiveChannel<String> get() = incoming
    // Lets endTransport run its body once, whichever of close, failure or closeQuietly comes
    // first.
    private val transportEnded = AtomicBoolean(false)
    // The socket seen in onOpen. enqueueRequest sends through it, so nothing is sent before the
    // upgrade completes.
    @Volatile private var openSocket: WebSocket? = null
    @Volatile private var finishJob: Job? = null

    // A per-connection client built from httpClient. The ingress hooks and the certificate pin
    // apply only to this connection's calls.
    internal val client: OkHttpClient =
      httpClient.newBuilder().apply {
        // Only a connection with ingress authorization gets the closed-check interceptor, the
        // network authorization interceptor and the call tracker.
        ingressAuthorization?.let {
          addInterceptor(ClosedCheckInterceptor(this@Connection, it))
          addNetworkInterceptor(ConnectionAuthorizationInterceptor(this@Connection, it))
          eventListener(IngressCallTracker(this@Connection))
        }
        // With a pin, PinnedCertificateTrustManager alone decides trust, in place of the system
        // store.
        target.tls?.pinnedFingerprintSha256?.let { pin ->
          val trust = PinnedCertificateTrustManager(pin)
          sslSocketFactory(SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }.socketFactory, trust)
          // The pin names the certificate itself, so its host names need not match.
          hostnameVerifier { _, _ -> true }
        }
      }.build()

    internal val listener =
      object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
          // A socket that opens after close has begun is cancelled rather than used.
          if (state.get() == ConnectionState.CLOSED) {
            webSocket.cancel()
            return
          }
          openSocket = webSocket
          // The handshake runs in its own job, which joinOwnedWork waits for.
          connectHandshakeJob = scope.launch { runConnectAfterOpen() }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
          // trySend on the unbounded channel does not block OkHttp's reader thread.
          incoming.trySend(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
          // Answers the gateway's close with a normal 1000 close. onClosed then follows and ends
          // the transport.
          webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
          // An empty close reason falls back to a fixed message for the disconnect report.
          endTransport(IOException("Gateway closed the connection ($code)"), reason.ifEmpty { "Gateway closed the connection" })
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
          endTransport(t, "Gateway connection failed: ${t.message ?: t::class.java.simpleName}")
        }
      }

    // Started as soon as the Connection is built.
    internal val messagePumpJob: Job = scope.launch { runMessagePump() }

    /** Marks the connection stale; returns its socket for the caller to cancel outside lifecycleLock. */
    internal fun retire(): WebSocket? {
      // Only marks the connection CLOSED and returns the socket field. Cancelling it is left to
      // the caller.
      state.set(ConnectionState.CLOSED)
      return socket
    }

    internal suspend fun cancelSocket(socket: WebSocket?) {
      if (socket != null) cancelWebSocket(socket)
    }

    /** Starts closing; the transport's end (finishTransport) follows when the gateway acknowledges. */
    internal fun closeQuietly() {
      state.set(ConnectionState.CLOSED)
      // Reads socket and the creation flag together, so a socket stored in between cannot be
      // missed. A known socket gets a normal close. With no socket and no creation under way, the
      // transport is ended here, because no socket exists to report the close.
      val (current, creating) = synchronized(lifecycleLock) { (socket ?: openSocket) to socketCreationPending }
      when {
        current != null -> runCatching { current.close(1000, "closed") }
        // A socket being created is cancelled by connect() once it sees the state.
        !creating -> endTransport(IOException("Gateway closed"), "Gateway closed")
      }
    }

    internal suspend fun joinOwnedWork() {
      // Waits on closedDeferred first, then on the handshake and finish jobs. Those two are read
      // after the wait, so jobs started in the meantime are included.
      closedDeferred.await()
      connectHandshakeJob?.join()
      finishJob?.join()
    }

    internal suspend fun awaitConnectChallenge(): String = awaitConnectChallengeDeferred().nonce

    internal suspend fun sendConnect(nonce: String) {
      // The stored entry is looked up by endpoint stableId, device id and role.
      val identity = identityStore.loadOrCreate()
      val gatewayId = target.endpoint.stableId
      val stored = deviceAuthStore.loadEntry(gatewayId, identity.deviceId, role)
      // Explicit credentials take precedence in the order token, bootstrap token, password. The
      // stored device token is the source only when none is given, but it is still sent alongside
      // an explicit one.
      val auth =
        SelectedConnectAuth(
          authToken = token,
          authBootstrapToken = bootstrapToken,
          authDeviceToken = stored?.token,
          authPassword = password,
          storedToken = stored?.token,
          storedScopes = stored?.scopes.orEmpty(),
          authSource =
            when {
              token != null -> GatewayConnectAuthSource.TOKEN
              bootstrapToken != null -> GatewayConnectAuthSource.BOOTSTRAP_TOKEN
              password != null -> GatewayConnectAuthSource.PASSWORD
              stored != null -> GatewayConnectAuthSource.DEVICE_TOKEN
              else -> GatewayConnectAuthSource.NONE
            },
        )
      // The same signedAtMs is both sent and signed. For example, nonce n1, device d1, role node
      // and time 123 give the signed text "connect|n1|d1|node|123".
      val signedAtMs = System.currentTimeMillis()
      val params =
        buildJsonObject {
          put("minProtocol", JsonPrimitive(GATEWAY_MIN_PROTOCOL_VERSION))
          put("maxProtocol", JsonPrimitive(GATEWAY_PROTOCOL_VERSION))
          put("role", JsonPrimitive(role))
          put("scopes", JsonArray(scopes.map(::JsonPrimitive)))
          put("client", buildJsonObject {
            put("platform", JsonPrimitive("android"))
            put("model", JsonPrimitive(Build.MODEL.orEmpty()))
          })
          put("auth", buildJsonObject {
            auth.authToken?.let { put("token", JsonPrimitive(it)) }
            auth.authBootstrapToken?.let { put("bootstrapToken", JsonPrimitive(it)) }
            auth.authDeviceToken?.let { put("deviceToken", JsonPrimitive(it)) }
            auth.authPassword?.let { put("password", JsonPrimitive(it)) }
          })
          put("device", buildJsonObject {
            put("id", JsonPrimitive(identity.deviceId))
            put("publicKey", JsonPrimitive(identity.publicKeyRawBase64))
            put("nonce", JsonPrimitive(nonce))
            put("signedAtMs", JsonPrimitive(signedAtMs))
            put("signature", JsonPrimitive(identity.sign(deviceConnectProof(nonce, identity.deviceId, role, signedAtMs))))
          })
          // connectParams are put last, so any key they share with the fields above replaces that
          // field.
          connectParams().forEach { (key, value) -> put(key, value) }
        }
      // This runs while the state is still CONNECTING, which enqueueRequest allows only for the
      // method "connect".
      val result = request("connect", params.toString(), CONNECT_TIMEOUT_MS, null)
      if (!result.ok) {
        // A refused stored device token is dropped, unless another save replaced it meanwhile.
        if (auth.authSource == GatewayConnectAuthSource.DEVICE_TOKEN) {
          deviceAuthStore.clearToken(gatewayId, identity.deviceId, role, onlyIfToken = auth.storedToken)
        }
        throw GatewayRequestRejected(result.error ?: ErrorShape("UNAVAILABLE", "connect failed"))
      }
      // A missing or non-object hello is treated as empty, so every field read below falls back to
      // its default.
      val hello = result.payloadJson?.let { gatewayJson.parseToJsonElement(it) } as? JsonObject ?: JsonObject(emptyMap())
      val issued = hello["auth"] as? JsonObject
      // Granted scopes come from the hello's auth block, or else from the stored entry.
      val grantedScopes = issued?.get("scopes")?.let(::stringList) ?: auth.storedScopes
      // A newly issued device token is saved with replacesStoredToken set to the token this
      // connect read.
      issued?.string("deviceToken")?.let {
        deviceAuthStore.saveToken(gatewayId, identity.deviceId, role, it, grantedScopes, replacesStoredToken = auth.storedToken)
      }
      val routing =
        (hello["sessionRouting"] as? JsonObject)?.let { GatewaySessionRouting(it.string("mainSessionKey"), it.string("mainKey")) }
      // The state must still be CONNECTING under the lock. If a close got there first, the
      // handshake fails with IOException instead of reporting a closed connection as connected.
      synchronized(lifecycleLock) {
        if (!state.compareAndSet(ConnectionState.CONNECTING, ConnectionState.CONNECTED)) throw IOException("Gateway closed")
        connectResponseAccepted.set(true)
      }
      // Session-wide fields are updated only after the state has become CONNECTED.
      sessionRouting = routing
      pluginSurfaceUrls =
        (hello["pluginSurfaceUrls"] as? JsonObject)?.mapNotNull { (key, value) -> (value as? JsonPrimitive)?.content?.let { key to it } }?.toMap().orEmpty()
      // The protocol defaults to GATEWAY_PROTOCOL_VERSION when the hello carries no integer
      // protocol.
      connectDeferred.complete(
        ConnectedGateway(
          endpoint = target.endpoint,
          protocol = (hello["protocol"] as? JsonPrimitive)?.intOrNull ?: GATEWAY_PROTOCOL_VERSION,
          deviceId = identity.deviceId,
          role = role,
          scopes = grantedScopes,
          sessionRouting = routing,
        ),
      )
    }

    /** Routes a response to its waiting request and an event to its handler. */
    internal suspend fun handleMessage(text: String) {
      // A frame that is not a JSON object is ignored. A response whose id has no pending entry,
      // because it already timed out or was removed, is dropped.
      val frame = gatewayJson.parseToJsonElement(text) as? JsonObject ?: return
      when (frame.string("type")) {
        "res" -> frame.string("id")?.let { pending[it]?.complete(frame.toRpcResult()) }
        "event" -> handleEvent(frame.string("event") ?: return, frame["payload"] as? JsonObject)
      }
    }

    // The challenge is accepted at any time, but only the first nonce counts, since a deferred
    // completes once. Every other event waits for the accepted connect. Node invoke requests run
    // in their own coroutine, so the handler does not hold up message handling.
    private fun handleEvent(event: String, payload: JsonObject?) {
      when {
        event == GatewayEvent.ConnectChallenge.rawValue ->
          payload?.string("nonce")?.let { connectChallengeDeferred.complete(ConnectChallenge(it)) }
        !connectResponseAccepted.get() -> Log.w(loggerTag, "gateway event before connect ignored: $event")
        event == GatewayEvent.NodeInvokeRequest.rawValue && payload != null -> {
          val request = gatewayJson.decodeFromJsonElement(GatewayNodeInvokeRequest.serializer(), payload)
          scope.launch { runInvokeEvent(request) }
        }
        else -> onEvent(event, payload?.toString())
      }
    }

    internal suspend fun executeInvokeRequest(request: GatewayNodeInvokeRequest): InvokeResult {
      // The handler runs on the connection's scope. A thrown error becomes an UNAVAILABLE result,
      // while cancellation is rethrown.
      val task = scope.async { runInvokeHandler(invokeHandler, request) }
      return try {
        awaitInvokeResult(task)
      } catch (err: CancellationException) {
        throw err
      } catch (err: Throwable) {
        InvokeResult.error("UNAVAILABLE", err.message ?: err::class.java.simpleName)
      }
    }

    internal suspend fun sendInvokeResult(id: String, nodeId: String, result: InvokeResult, timeoutMs: Long?) {
      val params =
        GatewayNodeInvokeResultParams(
          id = id,
          nodeId = nodeId,
          ok = result.ok,
          payloadJson = result.payloadJson,
          error = result.error?.let { GatewayNodeInvokeResultParamsError(it.code, it.message) },
        )
      // A failure to send the result is only logged, never thrown, so an invoke cannot fail after
      // its handler has finished.
      val sent =
        runCatching {
          request("node.invoke.result", gatewayJson.encodeToString(GatewayNodeInvokeResultParams.serializer(), params), timeoutMs ?: DEFAULT_REQUEST_TIMEOUT_MS, null)
        }
      sent.exceptionOrNull()?.let { Log.w(loggerTag, "node.invoke.result not sent: ${it.message}") }
      sent.getOrNull()?.error?.let { Log.w(loggerTag, "node.invoke.result refused: ${it.code} ${it.message}") }
    }

    /** The gateway URL and headers for a gateway-relative ticketed path; null for anything else. */
    internal fun resolveTicketedMediaRequest(path: String, playbackRendition: Boolean): TicketedMediaRequest? {
      if (!path.startsWith("/") || path.startsWith("//")) return null
      val url =
        gatewayHttpUrl(target.endpoint, target.tls).newBuilder(target.endpoint.contextPath + path)?.apply {
          if (playbackRendition) addQueryParameter("rendition", "playback")
        }?.build() ?: return null
      return TicketedMediaRequest(url, resolveHeaders())
    }

    internal fun bufferedMedia(bytes: ByteArray, mimeType: String): GatewayLoadedMedia.Buffered =
      GatewayLoadedMedia.Buffered(bytes, mimeType, resolveHeaders(), client)

    private fun resolveHeaders(): Map<String, String> = if (ingressAuthorization != null) ingressHeaders else customHeadersProvider()

    /** Registers a request and hands its frame to the socket, through [onEnqueued] when given. */
    internal fun enqueueRequest(
      method: String,
      paramsJson: String?,
      onEnqueued: ((() -> Unit) -> Unit)?,
    ): Pair<String, CompletableDeferred<RpcResult>> {
      // A random UUID id ties the response frame back to this deferred.
      val id = UUID.randomUUID().toString()
      val frame = gatewayRequestFrame(id, method, paramsJson)
      val deferred = CompletableDeferred<RpcResult>()
      // The deferred is registered before sending, so a response that arrives at once still finds
      // it.
      pending[id] = deferred
      var sent = false
      // The step checks the state at the moment it runs, so an onEnqueued that delays it still
      // cannot send on a connection that has left the expected state.
      val enqueue = {
        val usable = state.get() == if (method == "connect") ConnectionState.CONNECTING else ConnectionState.CONNECTED
        if (!usable || openSocket?.send(frame) != true) throw GatewayRequestNotEnqueued("Gateway not connected")
        sent = true
      }
      try {
        if (onEnqueued != null) onEnqueued(enqueue) else enqueue()
        // An onEnqueued that returns without running the step also fails. Any failure removes the
        // pending entry before rethrowing.
        if (!sent) throw GatewayRequestNotEnqueued("request was not enqueued")
      } catch (err: Throwable) {
        pending.remove(id)
        throw err
      }
      return id to deferred
    }

    /** Sends a request and waits up to [timeoutMs] for its response; a timeout or lost connection is UNAVAILABLE. */
    internal suspend fun request(
      method: String,
      paramsJson: String?,
      timeoutMs: Long,
      onEnqueued: ((() -> Unit) -> Unit)?,
    ): RpcResult {
      // Not-enqueued errors from enqueueRequest throw. A timeout or lost connection instead
      // becomes an UNAVAILABLE result, and the entry is removed on every exit, including
      // cancellation.
      val (id, deferred) = enqueueRequest(method, paramsJson, onEnqueued)
      return try {
        withTimeoutOrNull(timeoutMs) { awaitRpcResult(deferred) }
          ?: RpcResult(ok = false, payloadJson = null, error = ErrorShape("UNAVAILABLE", "request timeout"))
      } catch (err: GatewayRequestOutcomeUnknown) {
        RpcResult(ok = false, payloadJson = null, error = ErrorShape("UNAVAILABLE", err.message ?: "request outcome unknown"))
      } finally {
        pending.remove(id)
      }
    }

    private fun endTransport(error: Throwable, message: String) {
      // Only the first caller continues.
      if (!transportEnded.compareAndSet(false, true)) return
      state.set(ConnectionState.CLOSED)
      // Closing the channel and failing every pending deferred makes waiting requests end at once
      // with outcome unknown, which request turns into UNAVAILABLE.
      incoming.close()
      val unknown = GatewayRequestOutcomeUnknown("Gateway connection closed")
      pending.values.forEach { it.completeExceptionally(unknown) }
      finishJob =
        launchDrainingWork {
          finishTransport(this@Connection, error, shouldNotify = true, message = message)
          if (ingressAuthorization != null) RetireIngressRequests(this@Connection)()
        }
      // The connection's scope ends once the work it still runs has finished.
      job.complete()
    }
  }

  companion object {
    /**
     * Both timeouts are 15 000 ms.
     */
    const val DEFAULT_REQUEST_TIMEOUT_MS = 15_000L
    const val CONNECT_TIMEOUT_MS = 15_000L

    /**
     * Form encoding, so a space becomes "+".
     */
    private fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8")
  }
}
